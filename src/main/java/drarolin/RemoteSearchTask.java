/*
 * Looks up a device through an HTTP service. It POSTs the client address, the URL-encoded device
 * name and a fixed flag to the URL in the drarolin.lookup property, then joins the reply lines
 * into one string. A reply starting with OK: gives a URL on port 8000, and the device is selected.
 * Any other reply shows a server error, and an empty one shows Not Found.
 */
package drarolin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.JOptionPane;

class RemoteSearchTask implements Runnable {
	DraroLin owner;
	final String device;
	
	RemoteSearchTask(DraroLin owner, String device) {
		this.owner = owner;
		this.device = device;
	}
	
	public void run() {
		Thread thread = new Thread(new RemoteSearchStatusTask(this));
		owner.getStatusLabel().setText("Remote Searching...");
		thread.start();
		
		// Stays empty when the request throws or the status is not 200, which the check below then
		// reports as Not Found.
		String value = "";
		try {
			URL url = new URL(System.getProperty("drarolin.lookup", "http://www.device-lookup.example/redirect.php"));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
			writer.write(new StringBuffer().append("ClientIP=")
					.append(owner.getNetwork().iaddr.toString().substring(1))
					.append("&HostName=").append(URLEncoder.encode(String.valueOf(device), "UTF-8"))
					.append("&DraroLin=1").toString());
			writer.close();
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				String buff;
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(connection.getInputStream()));
				while ((buff = bufferedReader.readLine()) != null) {
					// Lines are joined without separators, so a reply split over lines is read as
					// one string.
					value = new StringBuffer().append(value).append(buff).toString();
				}
				bufferedReader.close();
			} else {
				System.out.println(
						new StringBuffer().append(connection.getResponseCode())
						.append(" : ").append(connection.getResponseMessage()).toString());
			}
		} catch (Exception ex) { System.out.println(ex); }
		
		if (!value.equals("")) {
			if (value.startsWith("OK:")) {
				owner.setUrl(new StringBuffer().append("http://")
						.append(value.substring(3)).append(":8000/").toString());
				owner.selectDevice(device);
			} else {
				JOptionPane.showMessageDialog(null, "Server Error!", "Server Error!",
						JOptionPane.ERROR_MESSAGE);
			}
		} else {
			JOptionPane.showMessageDialog(null,
					new StringBuffer().append("Not Found!(").append(device).append(")")
					.toString(), "Not Found!", JOptionPane.INFORMATION_MESSAGE);
		}

		// Runs on every outcome, after any modal dialog has been closed.
		owner.updateControls();
	}

}
