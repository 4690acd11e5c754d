package app.aliyun.v3.lockscreen;

import app.aliyun.aml.data.VariableBinderManager;

// SKELETON: to be written in full.
class BuiltinVariableBinders {
    static void fill(VariableBinderManager m) {
    }
}
