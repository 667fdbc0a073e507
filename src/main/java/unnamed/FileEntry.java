package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * FileEntry class simulates a file with or without sub folders and files.
 *
 */
public final class FileEntry {
	/**
	 * Icon of this <code>FileEntry</code>.
	 */
	public Image icon;

	/**
	 * File name of this file.
	 */
	public String name;

	/**
	 * Display text used instead of the file name when set.
	 */
	public String label;

	/**
	 * Parent <code>FileEntry</code> of this file.
	 */
	public FileEntry parent;

	/**
	 * Holds information about this <code>FileEntry</code>: the type in the
	 * low four bits, the attributes in the next four bits.
	 */
	private int flags;

	/**
	 * Holds information about the files which are stored into this
	 * <code>FileEntry</code>.
	 */
	public FileEntry[] children;

	/**
	 * Flag for if the children of this <code>FileEntry</code> are sorted or
	 * not.
	 *
	 * @see FileEntry#sortChildren()
	 */
	public boolean sorted;

	private int pageIndex;

	private FileEntry[] pageItems;

	/**
	 * Creation time of this <code>FileEntry</code>.
	 */
	public long timestamp;

	/**
	 * Constructor.
	 *
	 * @param par [FileEntry] a <code>FileEntry</code> as parent of this
	 *            <code>FileEntry</code>
	 * @param typ [int] file attributes.
	 * @param nam [String] value for the file name.
	 * @param pic [Image] an <code>Image</code> as icon of this
	 *            <code>FileEntry</code>
	 */
	public FileEntry(FileEntry par, int typ, String nam, Image pic) {
		this(par, typ, nam, pic, null);
	}

	/**
	 * Constructor.
	 *
	 * @param par
	 *            [FileEntry] a <code>FileEntry</code> as parent of this
	 *            <code>FileEntry</code>.
	 * @param typ
	 *            [int] file attributes.
	 * @param nam
	 *            [String] value for the file name.
	 * @param pic
	 *            [Image] an <code>Image</code> as icon of this
	 *            <code>FileEntry</code>.
	 * @param lab
	 *            [String] a label.
	 *
	 */
	public FileEntry(FileEntry par, int typ, String nam, Image pic, String lab) {
		icon = pic;
		parent = par;
		name = nam;
		flags = typ;
		children = new FileEntry[0];
		label = lab;

		timestamp = System.currentTimeMillis();
	}

	/**
	 * Add some <code>FileEntry</code> as sub file.
	 *
	 * @param entry [FileEntry] the <code>FileEntry</code> object which should
	 *              added.
	 * @param flag  [boolean] false sets the current <code>FileEntry</code> as
	 *              parent
	 */
	public final void addChild(FileEntry entry, boolean flag) {
		FileEntry[] tmp;

		if (!flag) {
			entry.parent = this;
		}

		// --- create new list and add item ---
		tmp = new FileEntry[children.length + 1];
		System.arraycopy(children, 0, tmp, 0, children.length);
		tmp[tmp.length - 1] = entry;
		children = tmp;
	}

	/**
	 * Returns the name of the file.  In case of a complete file path, only
	 * the actual file or directory name is returned.
	 *
	 * @return [String] base name of this <code>FileEntry</code>.
	 */
	public final String getName() {
		return baseName(name);
	}

	public static String baseName(String name) {
		int index;

		index = name.lastIndexOf('/');
		if (index <= -1) {
			index = name.lastIndexOf('\\');
			if (index <= -1) {
				return name;
			}
		}
		if (index < (name.length() - 1)) {
			return name.substring(index + 1);
		} else {
			return name;
		}
	}

	/**
	 * Returns the type of this <code>FileEntry</code>.
	 *
	 * @return The file type
	 */
	public final int getType() {
		return flags & 0x0f;
	}

	/**
	 * Returns the attributes of this <code>FileEntry</code>.
	 *
	 * @return The file attributes
	 */
	public final int getAttributes() {
		return flags & 0xf0;
	}

	/**
	 * Returns the number of sub files.
	 *
	 * @return [int] the number of sub files.
	 */
	public final int getChildCount() {
		if (pageItems != null) {
			return pageItems.length;
		}
		return children.length;
	}

	/**
	 * Returns the name of a sub file.
	 *
	 * @param pos [int] the index of the sub file.
	 * @return [String] the name of the sub file.
	 */
	public final String getChildName(int pos) {
		if (pageItems != null) {
			return (pageItems[pos].label != null ?
						pageItems[pos].label : pageItems[pos].getName());
		}
		return (children[pos].label != null ?
					children[pos].label : children[pos].getName());
	}

	/**
	 * Returns the full path of the file.
	 *
	 * @return [String] a String containing the full file path.
	 */
	public final String getFullPath() {
		FileEntry entry;
		StringBuffer buff;

		entry  = this;
		buff   = new StringBuffer(30);

		do {
			buff.insert(0, entry.name);
			if (entry.parent != null) {
				if ((entry.name.indexOf(':') < 0)
						&& (entry.name != null)
						&& !"".equals(entry.name)
						&& !entry.name.startsWith("\\")) {
					buff.insert(0, "\\");
				}
			}
		} while ((entry = entry.parent) != null);
		return buff.toString();
	}

	/**
	 * Returns the icon of a sub file.
	 *
	 * @param pos [int] the index of the sub file.
	 * @return [Image] the icon of the sub file.
	 */
	public final Image getChildIcon(int pos) {
		if (pageItems != null) {
			return pageItems[pos].icon;
		}
		return children[pos].icon;
	}

	/**
	 * Sorts all of the sub <code>FileEntrys</code>.
	 */
	public final void sortChildren() {
		FileEntry entry;
		int i;
		int j;
		int size = children.length;

		for (i = 1; i < size; i++) {
			for (j = size - 1; i <= j; j--) {
				if ( ((children[j].getName().toLowerCase().compareTo(children[j - 1].getName().toLowerCase()) < 0)
							&& !children[j - 1].getName().equals(".."))
						|| ((children[j].getType() != 2)
							&& (children[j - 1].getType() == 2))) {

					if ((children[j].getType() != 2)
						|| (children[j - 1].getType() == 2)) {

						entry             = children[j];
						children[j]     = children[j - 1];
						children[j - 1] = entry;
					}
				}
			}
		}
		sorted = true;
	}

	/**
	 * Moves to the next page of 40 children, if there is one.
	 *
	 * @return [int] the one-based number of the current page.
	 */
	public final int nextPage() {
		if ((children.length - ((pageIndex + 1) * 40)) > 0) {
			pageItems = buildPage(++pageIndex);
		}
		return pageIndex + 1;
	}

	/**
	 * Moves to the previous page of children, if there is one.
	 *
	 * @return [int] the one-based number of the current page.
	 */
	public final int previousPage() {
		if (pageIndex > 0) {
			pageItems = buildPage(--pageIndex);
		}
		return pageIndex + 1;
	}

	private int getPageCount() {
		int count;

		count = children.length / 40;
		if ((children.length % 40) > 0) {
			count++;
		}

		return count;
	}
	/**
	 * Add or remove the <code>FileEntry</code>s for navigation.
	 */
	public final void resetPage() {
		pageItems = null;
		pageIndex = 0;
		pageItems = buildPage(pageIndex);
	}

	// Builds the visible entries of a page, with "<<" / ">>" navigation
	// entries; returns null when all children fit on one page.
	private FileEntry[] buildPage(int pg) {
		if (children.length <= 40) {
			return null;
		}

		int i;
		int k = pg * 40;

		Vector vector = new Vector<FileEntry>();

		if (pg > 0) {
			if ("..".equals(children[0].name)) {
				vector.addElement(children[0]);
			}
			vector.addElement(new FileEntry(null, 0, ("<< [" + (pageIndex + 1) + " of " + getPageCount() + "]"), App.getInstance().getSkinIcons()[15]));
		}

		for (i = 0; (i < 40) && ((k + i) < children.length); i++) {
			vector.addElement(children[k + i]);
		}

		if ((children.length - (k + 40)) > 0) {
			vector.addElement(new FileEntry(null, 0, (">> [" + (pageIndex + 1) + " of " + getPageCount() + "]"), App.getInstance().getSkinIcons()[15]));
		}

		pageItems = new FileEntry[vector.size()];
		vector.copyInto(pageItems);

		return pageItems;
	}

	public final FileEntry[] selectPageFor(int index) {
		int page;

		page = 0;
		if ((index + 1) > 40) {
			page = (index + 1) / 40 - 1;
			if (((index + 1) % 40) > 0) {
				page++;
			}
		}

		pageIndex = page;

		pageItems = buildPage(page);

		return pageItems;
	}

	public final int indexOf(FileEntry entry) {
		int i;

		for (i = 0; i < getPageEntries().length; i++) {
			if (entry == getPageEntries()[i]) {
				return i;
			}
		}

		return -1;
	}

	public final FileEntry[] getPageEntries() {
		if (pageItems != null) {
			return pageItems;
		}
		return children;
	}

	public final int getIndexInParent() {
		int i;

		if (parent == null) {
			return -1;
		}

		for (i = 0; i < parent.children.length; i++) {
			if (parent.children[i] == this) {
				return i;
			}
		}

		return -1;
	}

	public final void removeChild(FileEntry ent) {
		int i;
		int size;
		FileEntry[] tmp;

		for (i = 0; i < children.length; i++) {
			if (children[i] == ent) {
				tmp = new FileEntry[children.length - 1];
				System.arraycopy(children, 0, tmp, 0, i);
				size = tmp.length - i;
				if (size > 0) {
					System.arraycopy(children, i + 1, tmp, i, size);
				}
				children = tmp;
				break;
			}
		}
		resetPage();
	}

}
