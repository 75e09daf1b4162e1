/*
 * Shared base for the task screens: it names the EXCHANGE_DATA intent key that carries task JSON
 * and parses that JSON into a Bean.
 */
package com.melmeza.echat.icbc.chatui.jobTask;

import com.melmeza.echat.icbc.chatui.activity.BaseActivity;
import com.melmeza.echat.icbc.services.base.Bean;
import com.melmeza.echat.icbc.utils.JsonUtils;

public class TaskBase extends BaseActivity {
     public static final String EXCHANGE_DATA = "EXCHANGE_DATA";

     protected Bean toBean(String json) {
          return JsonUtils.toBean(json);
     }
}
