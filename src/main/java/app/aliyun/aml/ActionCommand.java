package app.aliyun.aml;

// SKELETON: to be written in full.
public abstract class ActionCommand {
    public interface PropertyCommandListener {
        void onCommand(String command);
    }
}
