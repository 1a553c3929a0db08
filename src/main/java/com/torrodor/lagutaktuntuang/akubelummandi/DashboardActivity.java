package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Base of the start screens, which list the app's other screens.
 */
abstract public class DashboardActivity extends AndromoActivity {

}
