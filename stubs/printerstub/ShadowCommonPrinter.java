package printerstub;

import com.epson.epos2.printer.CommonPrinter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for CommonPrinter's half of the native library (a Robolectric shadow): a handle's command
 * buffer, what is being composed in it, and its connection to a simulated printer.
 */
@Implements(CommonPrinter.class)
public class ShadowCommonPrinter
{
	protected final List<String> buffer = new ArrayList<String>();
	protected final Set<Integer> openVLines = new HashSet<Integer>();
	protected int nextVLineId = 0;
	protected boolean rotating = false;
	protected SimulatedPrinter printer = null;

	@Implementation
	protected synchronized int nativeEpos2ClearCommandBuffer(long printerHandle)
	{
		buffer.clear();
		openVLines.clear();
		rotating = false;
		return 0;
	}

	@Implementation
	protected synchronized int nativeEpos2SetInterval(long printerHandle, int interval)
	{
		if (printer == null) {
			return 5;
		}
		return 0;
	}
}
