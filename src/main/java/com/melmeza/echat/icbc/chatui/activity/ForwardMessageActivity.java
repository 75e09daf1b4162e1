/*
 * A subclass of the no-checkbox contact picker that adds no members.
 */
package com.melmeza.echat.icbc.chatui.activity;

public class ForwardMessageActivity extends PickContactNoCheckboxActivity {

}
