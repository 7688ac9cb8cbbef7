package com.studio.myappberkah;

/**
 * Resource arrays the library views read, taken from the generated R.
 */
final class LibraryResources {
    private LibraryResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
