/*
 * Provides a hidden, fixed-size Swing window with a read-only scrolling text area for showing log
 * lines. initUI must run first to build the layout. After that, showUI clears the text and shows
 * the window, appendInfo adds lines, and closing the window only hides it.
 */
package com.talvevo.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

class InfoViewer {

	final JTextArea viewer = new JTextArea();

	final JFrame frame = new JFrame();

	public InfoViewer() {

	}

	void initUI() {
		JScrollPane scrollPanel = new JScrollPane();
		scrollPanel.setViewportView(viewer);

		viewer.setEditable(false);
		viewer.setCaretPosition(0);
		viewer.setText("");

		frame.setSize(new Dimension(580, 420));
		frame.setResizable(false);

		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(scrollPanel);

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		Dimension frameSize = frame.getSize();

		// getSize returns a copy, so clamping moves only the computed position and does not resize
		// the frame.
		if (frameSize.height > screenSize.height) {
			frameSize.height = screenSize.height;
		}

		if (frameSize.width > screenSize.width) {
			frameSize.width = screenSize.width;
		}

		// On a 1280x800 screen this gives (450, 270).
		frame.setLocation((screenSize.width - frameSize.width) / 2 + 100,
				(screenSize.height - frameSize.height) / 2 + 80);

		frame.setVisible(false);

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {

				frame.setVisible(false);
			}
		});
	}

	public void appendInfo(String info) {

		viewer.append(info + "\n");
	}

	void resize(int x, int y) {

	}

	void showUI(String title) {

		frame.setTitle(title);
		// Text appended before showUI is discarded.
		viewer.setText("");
		frame.setVisible(true);
	}
}
