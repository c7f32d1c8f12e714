package lorvevo;

/**
 * BLE connection slot 2; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService2 extends BleReceiverService {
}
