package lorvevo;

/**
 * BLE connection slot 12; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService12 extends BleReceiverService {
}
