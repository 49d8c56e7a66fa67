package drarolin;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings("serial")
public class NasFinder extends JFrame 
{
	/**
	 * NAS_Host, NAS_IP and NAS_Port are set only by local_found with action "Login" and are read
	 * when the browser opens and the log is written. My_Device holds the editor text, or the first
	 * two words of a recent-login entry.
	 */
	private String My_Device, NAS_Host, NAS_IP, NAS_Port;
	/**
	 * Replaced on each login by new_ds. Its buffer and device_found flag are shared by the search
	 * threads, the Login wait loop and local_found.
	 */
	private network New_Net;
	/**
	 * Set and read only by the Login thread to time its wait.
	 */
	private long Start_Time, Now_Time;
	/**
	 * A relative path, so it resolves against the working directory. Each line has the form "A
	 * B/C".
	 */
	private String Recent_Login_File = "Login_Log.txt";
	
	private URL Loading_Img = this.getClass().getResource("loading.gif");
	private URL Logo = this.getClass().getResource("logo.png");
	private Container container = this.getContentPane();
	private GroupLayout layout = new GroupLayout(container);
	/**
	 * Both buttons share this listener. The Login button with command "Login" runs a local search,
	 * and any other command from it runs a remote search of the typed device. Any other source,
	 * the Chkdsk button, runs the disk check.
	 */
	private ActionListener Action_Listener = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			String action = e.getActionCommand();
			if (e.getSource() == JButton_Login)
			{
				if (action.equals("Login"))
				{
					all_disable(action);
					// The loading label stays visible until the task thread hides it.
					JLabel_Message.setVisible(true);
					Login(null);
				}
				else
				{
					// Takes the typed text as it is, unlike the mouse and key paths, which check
					// it or cut it to two words.
					My_Device = JComboBox_My_Device.getEditor().getItem().toString();
					Login(My_Device);
				}
			}
			else
			{
				// With "Chkdsk" as the action, all_disable leaves the device box enabled.
				all_disable(action);
				JLabel_Message.setVisible(true);
				chkdsk();
			}
		}
	};
	private MouseListener Mouse_Listener = new MouseListener()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if (e.getSource() == JList_Recent_Login)
			{
				// List entries read as "A B", a run of spaces, then "C" (see read_file). The full
				// entry goes into the editor, but My_Device keeps only "A B". For example, an
				// entry shown as "\\NAS1 NAS1 ... NAS1\SD" gives "\\NAS1 NAS1".
				My_Device = JList_Recent_Login.getSelectedValue().toString();
				JComboBox_My_Device.setSelectedItem(My_Device);
				StringTokenizer st = new StringTokenizer(My_Device);
				My_Device = st.nextToken() + " " + st.nextToken();
				// With an empty action, local_found only offers the host of the last reply as a
				// box item.
				local_found("");
				// The box now holds text, so Login is enabled, as typing does, unless a task runs.
				if (JList_Recent_Login.isEnabled())
					JButton_Login.setEnabled(true);
			}
		}
		@Override
		public void mouseEntered(MouseEvent e){}
		@Override
		public void mouseExited(MouseEvent e){}
		@Override
		public void mousePressed(MouseEvent e){}
		@Override
		public void mouseReleased(MouseEvent e){}
	};
	/**
	 * Attached to the editor component, so it sees keys typed into the box's text.
	 */
	@SuppressWarnings({ "unused", "rawtypes", "unchecked" })
	private KeyListener Key_Listener = new KeyListener()
	{
		@Override
		public void keyReleased(KeyEvent e)
		{
			int key_code = e.getKeyCode();
			// The count is taken before any items are removed.
			int count = JComboBox_My_Device.getItemCount();
			if (key_code == KeyEvent.VK_ENTER)
			{
				My_Device = JComboBox_My_Device.getEditor().getItem().toString();
				StringTokenizer st = new StringTokenizer(My_Device);
				int token_count = st.countTokens();
				// Exactly two whitespace-separated words count as a device name. Anything else
				// clears the item list but keeps the text.
				if (token_count == 2)
				{
					local_found("");
				}
				else
				{
					local_not_found();
				}
			}
			else if (key_code == KeyEvent.VK_BACK_SPACE || key_code == KeyEvent.VK_CANCEL || key_code == KeyEvent.VK_ESCAPE || key_code == KeyEvent.VK_DELETE)
			{
				// The popup is hidden first so the list can be rebuilt and then shown again with
				// the new items.
				JComboBox_My_Device.hidePopup();
				My_Device = JComboBox_My_Device.getEditor().getItem().toString();
				DeviceName[] My_Device_List = new DeviceName[count];
				for (int i=0; i<count; i++)
				{
					My_Device_List[i] = new DeviceName(JComboBox_My_Device.getItemAt(i).toString());
				}
				// Sorted by DeviceName's own ordering so find can bisect the array.
				Arrays.sort(My_Device_List);
				// first is the index of the lowest entry starting with the text, or -1 if none.
				// Items from first to the end are kept, so with no match every item stays.
				// Example: sorted [alpha, beta, bravo, delta] with text "b" gives first 1 and
				// leaves beta, bravo and delta.
				int first = find(My_Device_List, 0, My_Device_List.length-1, My_Device, 0);
				JComboBox_My_Device.removeAllItems();
				for (int i=0; i<My_Device_List.length; i++)
				{
					if (i >= first)
					{
						JComboBox_My_Device.addItem(My_Device_List[i].name);
					}
				}
				// Rebuilding clears the selection, so the typed text is put back before the popup
				// shows.
				JComboBox_My_Device.setSelectedItem(My_Device);
				JComboBox_My_Device.showPopup();
				StringTokenizer st = new StringTokenizer(My_Device);
				int token_count = st.countTokens();
				if (token_count == 2)
				{
					local_found("");
				}
				else
				{
					local_not_found();
				}
			}
			// Login is enabled only when the editor holds text, as all_enable has it.
			JButton_Login.setEnabled(!JComboBox_My_Device.getEditor().getItem().equals(""));
		}
		@Override
		public void keyPressed(KeyEvent e){}
		@Override
		public void keyTyped(KeyEvent e){}
	};
	/**
	 * Runs the same prefix filter each time the drop-down opens, then closes it again, leaving the
	 * typed text in the editor.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "unused" })
	private PopupMenuListener PopupMenu_Listener = new PopupMenuListener()
	{
		@Override
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			
		}
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			
		}
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
			My_Device = JComboBox_My_Device.getEditor().getItem().toString();
			int count = JComboBox_My_Device.getItemCount();
			DeviceName[] My_Device_List = new DeviceName[count];
			for (int i=0; i<count; i++)
			{
				My_Device_List[i] = new DeviceName(JComboBox_My_Device.getItemAt(i).toString());
			}
			Arrays.sort(My_Device_List);
			int first = find(My_Device_List, 0, My_Device_List.length-1, My_Device, 0);
			JComboBox_My_Device.removeAllItems();
			for (int i=0; i<My_Device_List.length; i++)
			{
				if (i >= first)
				{
					JComboBox_My_Device.addItem(My_Device_List[i].name);
				}
			}
			JComboBox_My_Device.hidePopup();
			JComboBox_My_Device.setSelectedItem(My_Device);
		}
	};
	/**
	 * Binary search of names[startpos..endpos] for an entry whose slice from skip, target.length()
	 * chars long, equals target. An entry too short for the slice is compared whole. Equality is
	 * case-sensitive, while the direction of each step uses compareToIgnoreCase. It returns the
	 * index, or -1, which an empty range gives at once. Example: [alpha, beta, bravo], target
	 * "br", skip 0: half 1 slices "be", which is less, so begin becomes 2. Half 2 slices "br", a
	 * match, so result is 2. The step back checks "be" and stops.
	 */
	private int find (DeviceName[] names, int startpos, int endpos, String target,int skip) 
	{
		int half,begin,end,result=-1;
		begin = startpos;
		end = endpos;
	    String target_sub;
		while (begin<=end) 
		{
			half = (begin+end)/2;
		    if (skip+target.length()>names[half].name.length())
		    	target_sub = names[half].name;
		    else
		    	target_sub = names[half].name.substring(skip,skip+target.length());
		    if (target.compareTo(target_sub)==0) 
		    { 
		    	result = half; 
		    	break; 
		    }
		    else if(target.compareToIgnoreCase(target_sub)<0)
		       end=half-1;
		    else
		       begin=half+1;  
		  }
		 // Step back to the first of several adjacent entries with the same prefix. A shorter entry
		 // ends the step back, as its slice cannot equal target.
		 while (result>startpos && skip+target.length()<=names[result-1].name.length() && target.compareTo(names[result-1].name.substring(skip,skip+target.length()))==0)
		     result--;
		  return result;
	}
	@SuppressWarnings({ "rawtypes", "unused" })
	private JButton JButton_Login, JButton_Chkdsk;
	@SuppressWarnings("unused")
	private JLabel JLabel_My_Device, JLabel_Recent_Login, JLabel_Message;
	@SuppressWarnings("rawtypes")
	private JComboBox JComboBox_My_Device;
	/**
	 * Backs the recent-login list; only read_file fills it.
	 */
	private DefaultListModel List_Model;
	@SuppressWarnings("rawtypes")
	private JList JList_Recent_Login;
	@SuppressWarnings("unused")
	private JScrollPane JScrollPane_Recent_Login;
	/**
	 * Kept so the key listener can be attached to the box's editor.
	 */
	private Component Editor_Component;
	/**
	 * Builds the controls and layout and wires the listeners. It then creates the log file if
	 * needed and queues its loading. all_enable leaves Login disabled because the box starts
	 * empty.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked", "static-access" })
	private NasFinder()
	{
		this.setIconImage(new ImageIcon(Logo).getImage());
		this.setTitle("NAS Finder");
		
		JButton_Login = new JButton("Login");
		JButton_Chkdsk = new JButton("Chkdsk");
		JLabel_My_Device = new JLabel("My Device : ");
		JLabel_Recent_Login = new JLabel("Recent Login : ");
		JLabel_Message = new JLabel("", new ImageIcon(Loading_Img), JLabel.CENTER);
		JLabel_Message.setVisible(false);
		// The combo box starts empty and shows at most six rows.
		JComboBox_My_Device = new JComboBox();
		JComboBox_My_Device.setEditable(true);
		JComboBox_My_Device.setMaximumRowCount(6);
		List_Model = new DefaultListModel();
		JList_Recent_Login = new JList();
		JList_Recent_Login.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JList_Recent_Login.setModel(List_Model);
		JScrollPane_Recent_Login = new JScrollPane(JList_Recent_Login);
		
		container.setLayout(layout);
		layout.setAutoCreateGaps(true);
		layout.setAutoCreateContainerGaps(true);
		
		// Horizontally, the top row is the label, box, Login and Chkdsk side by side. Under it,
		// left-aligned, come the recent label and list. The message label is centred across the
		// width.
		GroupLayout.SequentialGroup H1 = layout.createSequentialGroup();
		H1.addComponent(JLabel_My_Device)
		.addComponent(JComboBox_My_Device)
		.addComponent(JButton_Login)
		.addComponent(JButton_Chkdsk);
		GroupLayout.ParallelGroup H2 = layout.createParallelGroup(GroupLayout.Alignment.LEADING);
		H2.addGroup(H1)
		.addComponent(JLabel_Recent_Login)
		.addComponent(JScrollPane_Recent_Login);
		layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
		.addGroup(H2)
		.addComponent(JLabel_Message));
		
		// Vertically, the top row shares a baseline with the label fixed at 35 px. The list pane
		// is fixed at 155 px, and the message sits last.
		GroupLayout.ParallelGroup V1 = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
		V1.addComponent(JLabel_My_Device, 35, 35, 35)
		.addComponent(JComboBox_My_Device)
		.addComponent(JButton_Login)
		.addComponent(JButton_Chkdsk);
		layout.setVerticalGroup(layout.createSequentialGroup()
		.addGroup(V1)
		.addComponent(JLabel_Recent_Login)
		.addComponent(JScrollPane_Recent_Login, 155, 155, 155)
		.addComponent(JLabel_Message));
		// Both buttons get the same width.
		layout.linkSize(SwingConstants.HORIZONTAL, JButton_Login, JButton_Chkdsk);
		
		// Key events go to the editor's own component rather than to the JComboBox, so the key
		// listener is attached there.
		Editor_Component = JComboBox_My_Device.getEditor().getEditorComponent();
		JComboBox_My_Device.addPopupMenuListener(PopupMenu_Listener);
		Editor_Component.addKeyListener(Key_Listener);
		JList_Recent_Login.addMouseListener(Mouse_Listener);
		JButton_Login.addActionListener(Action_Listener);
		JButton_Chkdsk.addActionListener(Action_Listener);
		
		read_file();
		all_enable();
	}
	/**
	 * Builds the frame on the main thread and shows it at a fixed 460 by 300 pixels.
	 */
	public static void main(String[] args) 
	{
		NasFinder frame = new NasFinder();
		frame.setDefaultCloseOperation(frame.EXIT_ON_CLOSE);
		frame.setSize(new Dimension(460, 300));
		frame.setResizable(false);
		frame.setVisible(true);
	}
	/**
	 * A null device means a local search; any other value means a remote search of that name. The
	 * search runs on its own thread, so this thread only watches device_found.
	 */
	private void Login(final String device)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Start_Time = System.currentTimeMillis();
				// new_ds must run before the search so the search and the wait loop share the same
				// fresh network object.
				new_ds();
				if (device == null)
					local_search();
				else
					remote_search(device);
				Now_Time = System.currentTimeMillis();
				double time = 15;
				try
				{
					JLabel_Message.setText("Login");
					Thread.sleep(200);
					// Busy-waits up to about 5 seconds for device_found, counted from Start_Time,
					// which was taken before the search started.
					do
					{
						time = (double) (Now_Time - Start_Time) / 1000;
						Now_Time = System.currentTimeMillis();
					}
					while (New_Net.device_found == false && time<5);
					// Every control is enabled again on both paths, as all_enable has it.
					if (New_Net.device_found == false)
					{
						New_Net.ds.close();
						JLabel_Message.setText("Network Timeout.");
						JLabel_Message.invalidate();
						JLabel_Message.validate();
						Thread.sleep(500);
						JLabel_Message.setVisible(false);
						all_enable();
					}
					else
					{
						New_Net.ds.close();
						local_found("Login");
						JLabel_Message.setVisible(false);
						open_browser("http://"+NAS_IP+":"+NAS_Port);
						all_enable();
						// Queues the host as the newest log entry, and the list reloads
						// afterwards.
						write_file(NAS_Host);
					}
				}
				catch (InterruptedException ex)
				{
					System.out.println(ex);
				}
			}
		});
		thread.start();
	}
	/**
	 * command blocks until the external program ends, so it runs off the event thread. The
	 * controls come back only after the program exits.
	 */
	private void chkdsk()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				JLabel_Message.setText("Chkdsk");
				command("NAS_Chkdsk.exe");
				JLabel_Message.setVisible(false);
				all_enable();
			}
		});
		thread.start();
	}
	/**
	 * Two stages, search(0,1) then search(2,2), each with a fresh 80-byte reply buffer. It runs on
	 * its own thread so Login's wait loop can time it.
	 */
	private void local_search()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				New_Net.set_bufr(new byte[80]);
				New_Net.search(0,1);
				// A reply in rounds 0-1 ends the search, so it stays in the buffer for local_found.
				if (New_Net.device_found)
					return;
				New_Net.set_bufr(new byte[80]);
				New_Net.search(2,2);
			}
		});
		thread.start();
	}
	/**
	 * One search_v2 call for the given name with a fresh 80-byte buffer.
	 */
	private void remote_search(final String device)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				New_Net.set_bufr(new byte[80]);
				New_Net.search_v2(device);
			}
		});
		thread.start();
	}
	// Reply layout: bytes 4-7 IPv4 address, 8-23 host name, 72-73 web port (low byte first)
	private void local_found(String action)
	{
		// A reply counts only when bytes 0 and 2 are both 1. An all-zero address leaves every
		// field untouched. Before any search there is no reply.
		if (New_Net == null)
			return;
		byte buf[] = New_Net.get_bufr();
		if ((buf[0] == 1) && (buf[2] == 1))
		{
			short a, b, c, d;
			a = buf[4];
			b = buf[5];
			c = buf[6];
			d = buf[7];
			// Java bytes are signed, so adding 256 gives the 0-255 octet; byte -64 becomes 192.
			if (a < 0)		a += 256;
			if (b < 0)		b += 256;
			if (c < 0)		c += 256;
			if (d < 0)		d += 256;
			if ((a == 0) && (b == 0) && (c == 0) && (d == 0))
			{
				
			}
			else
			{
				// The port is little-endian. buf[72] = -112 (144) and buf[73] = 31, shifted to
				// 7936, give 8080.
				int port_low = buf[72];
				int port_high = buf[73];
				if (port_low < 0)
					port_low += 256;
				if (port_high < 0)
					port_high += 256;
				port_high <<= 8;
				int web_port = 0;
				web_port |= port_low;
				web_port |= port_high;
				// Decodes 16 bytes from offset 8 with the platform charset. trim drops the
				// padding, since NUL and space are both at or below U+0020.
				String host = new String(buf, 8, 16);
				host = host.trim();
				String ip = a+"."+b+"."+c+"."+d;
				String port = String.valueOf(web_port);
				// "Login" stores the fields for the browser and the log. Any other action only
				// offers the host as a box item.
				if (action.equals("Login"))
				{
					NAS_Host = host;
					NAS_IP = ip;
					NAS_Port = port;
				}
				else
				{
					// A host already listed, by exact match, is skipped, so repeated replies add
					// no duplicates.
					int count = JComboBox_My_Device.getItemCount();
					String item;
					for (int i=0; i<count; i++)
					{
						item = JComboBox_My_Device.getItemAt(i).toString();
						if (item.equals(host))
							return;
					}
					JComboBox_My_Device.addItem(host);
					// Puts the user's device text back as the selection after the add.
					JComboBox_My_Device.setSelectedItem(My_Device);
				}
			}
		}
	}
	/**
	 * Used when the text is not a two-word device name. It drops every item but keeps the text in
	 * the editor.
	 */
	private void local_not_found()
	{
		JComboBox_My_Device.removeAllItems();
		JComboBox_My_Device.setSelectedItem(My_Device);
	}
	/**
	 * Only a Login disables the device box; Chkdsk leaves it editable.
	 */
	private void all_disable(String action)
	{
		if (action.equals("Login"))
			JComboBox_My_Device.setEnabled(false);
		JList_Recent_Login.setEnabled(false);
		JButton_Login.setEnabled(false);
		JButton_Chkdsk.setEnabled(false);
	}
	/**
	 * Starts from all_disable("") so each control is first switched off, then turns them back on.
	 */
	private void all_enable()
	{
		all_disable("");
		JComboBox_My_Device.setEnabled(true);
		JList_Recent_Login.setEnabled(true);
		if (!JComboBox_My_Device.getEditor().getItem().equals(""))
			JButton_Login.setEnabled(true);
		JButton_Chkdsk.setEnabled(true);
		JLabel_Message.setVisible(false);
	}
	/**
	 * Closes the previous object's socket if it is still open, so the old socket is not left open
	 * once its reference is dropped.
	 */
	private void new_ds()
	{
		if (New_Net != null && !New_Net.ds.isClosed())
			New_Net.ds.close();
		New_Net = new network();
	}
	// Compares the first three octets; the fourth is only parsed
	static boolean same_subnet(String ip1, String ip2)
	{
        StringTokenizer st1 = new StringTokenizer(ip1,".");
        StringTokenizer st2 = new StringTokenizer(ip2,".");
        short a1 = Short.parseShort(st1.nextToken());
        short b1 = Short.parseShort(st1.nextToken());
        short c1 = Short.parseShort(st1.nextToken());
        Short.parseShort(st1.nextToken());
        short a2 = Short.parseShort(st2.nextToken());
        short b2 = Short.parseShort(st2.nextToken());
        short c2 = Short.parseShort(st2.nextToken());
        Short.parseShort(st2.nextToken());
        if ((a1 == a2) && (b1 == b2) && (c1 == c2))
        {
        	return true;
        }
        else
        {
        	return false;
        }
	}
	/**
	 * Runs the program and echoes each line of its standard output to the console until end of
	 * stream, then waits for it to exit. Any exception is printed, not thrown, so callers carry
	 * on.
	 */
	static void command(String command)
	{
		try
		{
			Process pro = Runtime.getRuntime().exec(command);
			BufferedReader bufferedReader = new BufferedReader (new InputStreamReader(pro.getInputStream()));
			while (true)
			{
				String buff = bufferedReader.readLine();
				if (buff == null)
					break;
				System.out.println(buff);
			}
			bufferedReader.close();
			pro.waitFor();
		}
		catch (Exception ex)
		{
			System.out.println(ex);
		}
	}
	/**
	 * Opens the URI in the default browser only where the desktop and its BROWSE action are
	 * supported; otherwise nothing happens.
	 */
	static void open_browser(String uri)
	{
		if (Desktop.isDesktopSupported())
		{
			try
			{
				URI u = URI.create(uri);
				Desktop dp = Desktop.getDesktop();
				if (dp.isSupported(Desktop.Action.BROWSE))
				{
					dp.browse(u);
				}
			}
			catch(NullPointerException ex)
			{
				System.out.println(ex);
			}
			catch(IOException ex)
			{
				System.out.println(ex);
			}
		}
	}
	/**
	 * Creates an empty log in the working directory if none exists and reports the result on the
	 * console.
	 */
	private void create_file()
	{
		try
		{
			File file = new File(Recent_Login_File);
			if (file.exists() == false)
			{
				String s = "fail";
				if (file.createNewFile())
					s = "success";
				System.out.println("Create " + "\"" + file + "\" " + s + ".");
			}
			else		System.out.println("File already exists.");
		}
		catch (IOException ex)
		{
			System.out.println(ex);
		}
	}
	/**
	 * The file is created at once on the calling thread. The reading is queued on the event
	 * thread, which owns List_Model.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void read_file()
	{
		create_file();
		Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					File file = new File(Recent_Login_File);
					BufferedReader br = new BufferedReader(new FileReader(file));
					String line;
					String[] Recent_Login_Data;
					int count = 0;
					List_Model.clear();
					while ((line = br.readLine()) != null)
					{
						Recent_Login_Data = line.split("/");
						// A line "A B/C" becomes "A B", a run of spaces, then "C". write_file
						// splits these entries back into words on whitespace.
						List_Model.add(count++, Recent_Login_Data[0]+"                                         "+Recent_Login_Data[1]);
					}
					br.close();
				}
				catch (IOException ex)
				{
					System.out.println(ex);
				}
			}
		};
		SwingUtilities.invokeLater(task);
	}
	@SuppressWarnings("unchecked")
	private void write_file(final String item)
	{
		Runnable task = new Runnable()
		{
			@SuppressWarnings("resource")
			@Override
			public void run()
			{
				File file = new File(Recent_Login_File);
				BufferedWriter bw = null;
				try
				{
					bw = new BufferedWriter(new FileWriter(file));
				}
				catch (IOException ex)
				{
					System.out.println(ex);
					return;
				}
				String buf = "";
				// Nothing shown sets this, so it is JList's default of 8, which caps the lines
				// kept.
				int count = JList_Recent_Login.getVisibleRowCount();
				// The break below means this loop runs once. The new entry is written first, then
				// the model's entries, leaving out the one of the same device, up to
				// getVisibleRowCount() lines in all.
				for (int i=0; i<count; i++)
				{
					buf = "";
					// The line format is two backslashes, the host, a space, the host, '/', the
					// host and "\SD". For example, NAS1 gives \\NAS1 NAS1/NAS1\SD.
					buf += "\\\\";
					buf += item;
					buf += " ";
					buf += item;
					buf += "/";
					buf += item+"\\SD";
					try
					{
						bw.write(buf);
						bw.newLine();
						bw.flush();
					}
					catch (IOException ex)
					{
						System.out.println(ex);
					}
					String first = buf;
					int written = 1;
					for (int j=0; j<List_Model.size() && written<count; j++)
					{
						// The entry's three words are joined back into the file form "A B/C", so
						// an entry for this host equals first and is skipped.
						buf = List_Model.get(j).toString();
						StringTokenizer st = new StringTokenizer(buf);
						buf = "";
						buf += st.nextToken();
						buf += " ";
						buf += st.nextToken();
						buf += "/";
						buf += st.nextToken();
						if (buf.equals(first))
						{
							continue;
						}
						written++;
						try
						{
							bw.write(buf);
							bw.newLine();
							bw.flush();
						}
						catch (IOException ex)
						{
							System.out.println(ex);
						}
					}
					try
					{
						bw.close();
					}
					catch (IOException ex)
					{
						System.out.println(ex);
					}
					break;
				}
			}
		};
		// invokeLater runs tasks in order, so the write finishes before the read that read_file
		// queues after it.
		SwingUtilities.invokeLater(task);
		// The list then shows the file as written.
		read_file();
	}
}
