package app.aliyun.aml.util;

// SKELETON: to be written in full.
public class ConfigFile {
    public boolean load(String path) {
        return false;
    }

    public boolean save() {
        return false;
    }

    public String getVariable(String name) {
        return null;
    }

    public void putString(String name, String value) {
    }

    public void putNumber(String name, String value) {
    }

    public void putNumber(String name, double value) {
    }

    public Task getTask(String id) {
        return null;
    }

    public void putTask(String id, Task task) {
    }
}
