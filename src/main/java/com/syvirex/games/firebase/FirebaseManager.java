/*
 * Reads Firebase settings through one shared instance: the push token from SPUtils storage, and
 * the project id and sender id from string resources.
 */
package com.syvirex.games.firebase;

import com.blankj.utilcode.util.SPUtils;
import com.syvirex.games.interactive.public_name_App;
import com.syvirex.games.naticode.R;

/**
 * Firebase 的项目设置与推送 token（token 由 FCM 下发后存在 SPUtils 的 fcm_register_token 下）
 */
public class FirebaseManager {

    public static final FirebaseManager INSTANCE = new FirebaseManager();

    public String getFcm_register_token() {
        return SPUtils.getInstance().getString("fcm_register_token");
    }

    public String getFcmProjectId() {
        // Relies on public_name_App.onCreate having run, since getInstance returns null before
        // that.
        return public_name_App.getInstance().getString(R.string.project_id);
    }

    public String getFcmProjectNumber() {
        return public_name_App.getInstance().getString(R.string.gcm_defaultSenderId);
    }
}
