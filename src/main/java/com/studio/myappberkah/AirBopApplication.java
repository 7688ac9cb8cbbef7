package com.studio.myappberkah;

import android.app.Application;

/**
 * Stand-in for the push-notification service's base application. That service is not rebuilt
 * here: this is a plain Application so AndromoApplication runs as it would on a device.
 */
public class AirBopApplication extends Application {
}
