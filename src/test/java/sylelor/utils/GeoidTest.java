package sylelor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GeoidTest {

	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The web service asked through the proxy on this machine at the given port; the answers. */
	static List<Message> ask(String proxyPort, double lat, double lon) throws InterruptedException {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", proxyPort);
		List<Message> answers = new ArrayList<Message>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles msg once handleMessage
				// returns.
				answers.add(Message.obtain(msg));
			}
		};
		new RequestGeoidEval(lat, lon, handler);
		for (int i = 0; i < 100 && answers.isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, answers.size());
		return answers;
	}

	@Test
	public void heightFromTheService() throws Exception {
		// the stand-in in stubs/servers, started as the README says, on a free port
		Process server = new ProcessBuilder("python3", "stubs/servers/serve.py", "0")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// The first line the server prints is the port it bound.
			String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			Message m = ask(port, 62.0107, -6.7741).get(0);
			assertEquals(RequestGeoidEval.MSG_GEOIDHEIGHT, m.what);
			// EGM96 at Torshavn: 57.0796 m
			assertEquals(57, m.arg1);
			// arg1 holds whole metres and arg2 hundredths, so 57.0796 m gives 57 and 5707.
			assertEquals(5707, m.arg2);
			assertEquals(57.0796, (Double) m.obj, 1e-4);
		} finally {
			// The server is destroyed in finally, so a failed check leaves no server running.
			server.destroy();
		}
	}

	@Test
	public void unreachableServiceReportsAnError() throws Exception {
		// a proxy port on this machine that takes no connections
		assertEquals(RequestGeoidEval.MSG_GEOIDERROR, ask("9", 62.0107, -6.7741).get(0).what);
	}
}
