package oracle.ops.mgmt.nativesystem;

/**
 * Makes the NativeSystem of the running operating system.
 */
public class SystemFactory {
    public NativeSystem CreateSystem() {
        return new NativeSystem("WINDOWS".equals(DeterminePlatform.getOSGroup()));
    }
}
