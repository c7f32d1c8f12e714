package lorvevo;

/**
 * BLE connection slot 1; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService1 extends BleReceiverService {
}
