package com.torrodor.lagutaktuntuang.akubelummandi;

import android.app.Application;

/**
 * Stand-in for the base Application class of a push-messaging SDK, which is not available here.
 * It is a plain Application: no push messages are registered for or received.
 */
public class AirBopApplication extends Application {

}
