/*
 * Builds a receipt job for one printer model, sends it to a printer at the local TCP address and
 * waits up to ten seconds for the receive callback before disconnecting. The listener prints the
 * result code, the job id and a few status fields, then releases a one-count latch. The calls must
 * run in order: register the listener, connect, add the layout, line, sound and cut commands,
 * sendData, await, then disconnect.
 */
import android.content.Context;

import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Prints a receipt as an app does. Robolectric is the host: it only hands in the Context.
 * Run: mvn -B test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample
{
	@Test
	public void printReceipt() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Counted down once by the receive listener, so the test thread can block until the print
		// result arrives.
		CountDownLatch received = new CountDownLatch(1);

		Printer printer = new Printer(Printer.TM_M30, 0, context);
		printer.setReceiveEventListener(new ReceiveListener() {
			@Override
			public void onPtrReceive(Printer printerObj, int code, PrinterStatusInfo status, String printJobId) {
				System.out.println("code: " + code + ", job id: " + printJobId);
				System.out.println("connection: " + status.getConnection() + ", online: " + status.getOnline()
						+ ", paper: " + status.getPaper() + ", battery level: " + status.getBatteryLevel());
				received.countDown();
			}
		});

		printer.connect("TCP:127.0.0.1", 10000);
		printer.addLayout(Printer.LAYOUT_RECEIPT, 0, 0, 580, 400, 0, 0);
		printer.addHLine(0, 0, 580);
		printer.addHLine(0, 40, 580);
		// One-element array used as an out parameter: the id read back from it is passed to
		// addVLineEnd.
		int[] vLineId = new int[1];
		printer.addVLineBegin(0, 0, vLineId);
		printer.addVLineEnd(vLineId[0]);
		printer.addSound(Printer.PATTERN_A, 10, 1);
		printer.addFeedPosition(Printer.FEED_CUTTING);
		printer.sendData(10000);

		// Returns after the callback or after ten seconds, whichever comes first; the printer is
		// disconnected either way.
		received.await(10, TimeUnit.SECONDS);
		printer.disconnect();
	}
}
