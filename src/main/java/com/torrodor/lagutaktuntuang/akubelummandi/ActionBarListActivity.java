/*
 * Abstract AndromoActivity base that leaves AdapterView item-click handling to subclasses.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.widget.AdapterView;

abstract public class ActionBarListActivity
extends AndromoActivity
implements AdapterView.OnItemClickListener
{

}
