package com.torrodor.lagutaktuntuang.akubelummandi;

/**
 * Extra detail a lookup may hand to a StreamInfoResponse; the tasks have none to give and pass null.
 */
class UseInfo {
}
