package lorvevo;

/**
 * BLE connection slot 3; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService3 extends BleReceiverService {
}
