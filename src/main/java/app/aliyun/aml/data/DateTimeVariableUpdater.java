package app.aliyun.aml.data;

// SKELETON: to be written in full.
public class DateTimeVariableUpdater extends VariableUpdater {
    public DateTimeVariableUpdater(VariableUpdaterManager vm, String ext) {
        super(vm);
    }
}
