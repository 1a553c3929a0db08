/*
 * Abstract DashboardActivity base that leaves AdapterView item-click handling to subclasses.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.widget.AdapterView;

abstract public class ActionBarListDashboardActivity
extends DashboardActivity
implements AdapterView.OnItemClickListener
{

}
