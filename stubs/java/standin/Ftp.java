/*
 * Stand-in for the device's FTP server: Apache FtpServer rooted at the storage folder, with
 * anonymous login and several sessions at once; a rename replaces a file of the new name.
 */
package standin;

import java.io.IOException;
import java.util.Arrays;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

class Ftp {
	/** Starts the server on device.ftpPort and sets that field to the port in use. */
	static FtpServer start(Device device) throws IOException {
		try {
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress(device.address);
			listener.setPort(device.ftpPort);
			FtpServerFactory factory = new FtpServerFactory();
			factory.addListener("default", listener.createListener());
			ConnectionConfigFactory connection = new ConnectionConfigFactory();
			connection.setAnonymousLoginEnabled(true);
			connection.setMaxAnonymousLogins(100);
			connection.setMaxLogins(100);
			factory.setConnectionConfig(connection.createConnectionConfig());
			factory.getFtplets().put("renameOver", new DefaultFtplet() {
				// As a Unix server does, RNTO replaces a file of the new name (the app asks first).
				@Override
				public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException, IOException {
					if ("RNTO".equals(request.getCommand()) && request.hasArgument() && session.getRenameFrom() != null) {
						FtpFile target = session.getFileSystemView().getFile(request.getArgument());
						if (target.isFile() && session.getRenameFrom().doesExist())
							target.delete();
					}
					return super.beforeCommand(session, request);
				}
			});
			BaseUser user = new BaseUser();
			user.setName("anonymous");
			user.setHomeDirectory(device.storage.getAbsolutePath());
			user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
					new TransferRatePermission(device.ftpRate, device.ftpRate)));
			factory.getUserManager().save(user);
			FtpServer server = factory.createServer();
			server.start();
			device.ftpPort = factory.getListener("default").getPort();
			return server;
		} catch (FtpException e) {
			throw new IOException(e);
		}
	}
}
