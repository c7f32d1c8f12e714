package lorvevo;

/**
 * BLE connection slot 6; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService6 extends BleReceiverService {
}
