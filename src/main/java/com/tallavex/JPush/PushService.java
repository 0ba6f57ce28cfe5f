/*
 * Subclass of JPush's JCommonService that adds nothing to its inherited behaviour.
 */
package com.tallavex.JPush;

import cn.jpush.android.service.JCommonService;

public class PushService extends JCommonService {
}
