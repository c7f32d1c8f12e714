package lorvevo;

/**
 * BLE connection slot 15; BleMultiprocessReceiver starts it by name in its own process.
 */
public class SandboxedProcessService15 extends BleReceiverService {
}
