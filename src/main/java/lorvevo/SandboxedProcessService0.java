package lorvevo;

/**
 * BLE connection slot 0; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService0 extends BleReceiverService {
}
