package lorvevo;

/**
 * BLE connection slot 9; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService9 extends BleReceiverService {
}
