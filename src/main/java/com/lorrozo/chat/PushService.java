package com.lorrozo.chat;

import cn.jpush.android.service.JCommonService;

/**
 * 极光推送服务，使用标准 JCommonService。
 */
public class PushService extends JCommonService {}
