/*
 * Stand-in for the platform's com.aliyun.app.AliyunNotification, which ships with the device
 * firmware and no registry serves: only the icon record that notification broadcasts carry.
 */
package com.aliyun.app;

import java.io.Serializable;

public class AliyunNotification {
    public static class IconData implements Serializable {
        public String packageName;
        public String className;
        public int num;
        public int type;
        public int id;
    }
}
