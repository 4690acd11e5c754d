package app.aliyun.aml.data;

// SKELETON: to be written in full.
public class VolumeVariableUpdater extends VariableUpdater {
    public VolumeVariableUpdater(VariableUpdaterManager vm) {
        super(vm);
    }
}
