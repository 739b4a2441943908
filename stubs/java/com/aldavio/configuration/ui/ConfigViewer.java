/*
 * Stand-in for the maker's configuration library class com.aldavio.configuration.ui.ConfigViewer
 * (not served): shows a configuration as a tree of the root and its instances, the selected node's
 * values in an editable table, and buttons for the actions handed in and for the custom actions of
 * the selected node's description.
 */
package com.aldavio.configuration.ui;

import com.aldavio.configuration.Config;
import com.aldavio.configuration.ConfigDescription;
import com.aldavio.configuration.IConfigAction;
import com.aldavio.configuration.event.AddConfigEvent;
import com.aldavio.configuration.event.DeleteConfigEvent;
import com.aldavio.configuration.util.ConfigHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ConfigViewer extends JPanel {

	private static final long serialVersionUID = 1L;

	private ConfigDescription description;
	private Config config;
	private Config selected;
	private JTree tree = new JTree();
	private ValueTableModel tableModel = new ValueTableModel();
	private JPanel customActionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

	public ConfigViewer(ConfigDescription description, Config config, List<Action> actions, JComponent header) {
		super(new BorderLayout());
		tree.setCellRenderer(new DefaultTreeCellRenderer() {
			private static final long serialVersionUID = 1L;

			public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
					boolean leaf, int row, boolean hasFocus) {
				super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
				Object node = ((DefaultMutableTreeNode) value).getUserObject();
				if (node instanceof Config && ConfigEventController.getInstance().hasValidationError((Config) node)) {
					setForeground(Color.RED);
				}
				return this;
			}
		});
		tree.addTreeSelectionListener(e -> select(selectedConfig()));
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree),
				new JScrollPane(new JTable(tableModel)));
		split.setDividerLocation(220);
		add(split, BorderLayout.CENTER);
		if (header != null) {
			add(header, BorderLayout.NORTH);
		}
		JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (Action action : actions) {
			actionPanel.add(new JButton(action));
		}
		JPanel south = new JPanel(new BorderLayout());
		south.add(customActionPanel, BorderLayout.WEST);
		south.add(actionPanel, BorderLayout.EAST);
		add(south, BorderLayout.SOUTH);
		ConfigEventController.getInstance().addConfigListener(new ConfigEventController.ConfigUIListenerAdapter() {
			public void configAdded(AddConfigEvent addConfigEvent) {
				SwingUtilities.invokeLater(() -> refresh(addConfigEvent.getNewConfig()));
			}

			public void configDeleted(DeleteConfigEvent deleteConfigEvent) {
				SwingUtilities.invokeLater(() -> refresh(ConfigViewer.this.config));
			}
		});
		updateViewer(description, config, true);
	}

	public void updateViewer(ConfigDescription description, Config config, boolean selectRoot) {
		this.description = description;
		this.config = config;
		refresh(selectRoot || selected == null ? config : selected);
	}

	/**
	 * Shows the viewer in a frame; with exitOnClose, closing it asks the controller's message and
	 * ends the JVM.
	 */
	public JFrame showInFrame(String title, boolean exitOnClose, boolean alwaysOnTop, Dimension size) {
		final JFrame frame = new JFrame(title);
		frame.getContentPane().add(this);
		frame.setAlwaysOnTop(alwaysOnTop);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (!exitOnClose) {
					frame.dispose();
				} else if (JOptionPane.showConfirmDialog(frame, ConfigEventController.getInstance().getOptionPaneMessage(),
						"Exit ?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
					System.exit(0);
				}
			}
		});
		frame.setSize(size);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		return frame;
	}

	private void refresh(Config toSelect) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(config);
		DefaultMutableTreeNode selectNode = root;
		for (Config child : config.getChildren()) {
			if (child.getId() != null) {
				DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
				root.add(node);
				if (child == toSelect) {
					selectNode = node;
				}
			}
		}
		tree.setModel(new DefaultTreeModel(root));
		tree.setSelectionPath(new TreePath(selectNode.getPath()));
		select((Config) selectNode.getUserObject());
	}

	private Config selectedConfig() {
		TreePath path = tree.getSelectionPath();
		return (path == null) ? null : (Config) ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
	}

	private void select(Config node) {
		if (node == null) {
			return;
		}
		selected = node;
		tableModel.show(node, descriptionOf(node));
		customActionPanel.removeAll();
		ConfigDescription nodeDescription = descriptionOf(node);
		if (nodeDescription != null) {
			for (final Map.Entry<String, IConfigAction> entry : nodeDescription.getCustomActions().entrySet()) {
				JButton button = new JButton(entry.getKey());
				button.addActionListener(e -> entry.getValue().actionPerformed(
						new ActionEvent(button, ActionEvent.ACTION_PERFORMED, entry.getKey()), node, node));
				customActionPanel.add(button);
			}
		}
		customActionPanel.revalidate();
		customActionPanel.repaint();
	}

	private ConfigDescription descriptionOf(Config node) {
		return (node == config) ? description : description.getChild(node.getKey());
	}

	/**
	 * The value fields of the selected node: its children without an id.
	 */
	private static class ValueTableModel extends AbstractTableModel {
		private static final long serialVersionUID = 1L;

		private ConfigDescription nodeDescription;
		private List<Config> rows = new ArrayList<Config>();

		void show(Config node, ConfigDescription nodeDescription) {
			this.nodeDescription = nodeDescription;
			rows.clear();
			for (Config child : node.getChildren()) {
				if (child.getId() == null) {
					rows.add(child);
				}
			}
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int column) {
			return (column == 0) ? "Key" : "Value";
		}

		public boolean isCellEditable(int row, int column) {
			return column == 1;
		}

		public Object getValueAt(int row, int column) {
			Config field = rows.get(row);
			if (column == 0) {
				return field.getKey();
			}
			ConfigDescription fieldDescription = fieldDescription(field);
			Object value = field.getValue();
			boolean empty = value == null || value instanceof List && ((List<?>) value).isEmpty();
			if (empty && fieldDescription != null && fieldDescription.getValueProvider() != null) {
				value = fieldDescription.getValueProvider().getValue();
			}
			if (value == null) {
				return "";
			}
			if (fieldDescription != null && fieldDescription.isPassword()) {
				return "********";
			}
			return (value instanceof List) ? String.join(",", toStrings((List<?>) value)) : value.toString();
		}

		public void setValueAt(Object text, int row, int column) {
			Config field = rows.get(row);
			ConfigDescription fieldDescription = fieldDescription(field);
			Class<?> type = (fieldDescription == null) ? String.class : fieldDescription.getType();
			String value = text.toString().trim();
			if (value.isEmpty()) {
				field.setValue(type == List.class ? new ArrayList<String>() : null);
			} else if (fieldDescription != null && fieldDescription.isPassword()) {
				field.setValue(ConfigHelper.encrypt(value));
			} else if (type == Integer.class) {
				field.setValue(Integer.valueOf(value));
			} else if (type == Long.class) {
				field.setValue(Long.valueOf(value));
			} else if (type == Boolean.class) {
				field.setValue(Boolean.valueOf(value));
			} else if (type == List.class) {
				field.setValue(new ArrayList<String>(Arrays.asList(value.split("\\s*,\\s*"))));
			} else {
				field.setValue(value);
			}
			fireTableRowsUpdated(row, row);
		}

		private ConfigDescription fieldDescription(Config field) {
			return (nodeDescription == null) ? null : nodeDescription.getChild(field.getKey());
		}

		private static List<String> toStrings(List<?> values) {
			List<String> strings = new ArrayList<String>();
			for (Object value : values) {
				strings.add(String.valueOf(value));
			}
			return strings;
		}
	}
}
