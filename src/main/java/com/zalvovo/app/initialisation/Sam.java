/*
 * Configures a screen whose content comes from a file path or from nested frames. With a path it
 * builds Metadata for the file, looks up stored content for that path and takes its layout from
 * that content. Without a path it builds child frames from the menu's children. Icons and
 * getMetadata depend on a database lookup by path made through getSamContent.
 */
package com.zalvovo.app.initialisation;

import android.text.TextUtils;

import com.zalvovo.app.App;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.AbstractFrameFactory;
import com.zalvovo.app.persistance.model.elements.SamContent;
import com.zalvovo.app.utils.Reflection;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Sam extends Canvas {
	public Metadata metadata;
	public Background badges;
	public AbstractFrame frameChild;
	public String source;
	public String filePath;

	public Sam(XmlElement element, XmlElement menuElement) {
		super(element);

		setLayout(Layout.LAYOUT_EMPTY);

		if (menuElement != null) {

			if (menuElement.attributes != null) {
				String path = menuElement.getAttribute("path");
				if (path != null) {
					filePath = path;
					// The path is made absolute, so "docs/a.pdf" becomes "/docs/a.pdf".
					if (!filePath.startsWith("/")) {
						filePath = "/" + filePath;
					}
					File file = new File(filePath);
					metadata = Reflection.newInstance(null, Metadata.class);
					if (file.isFile()) {
						// The filename is set only when the path names an existing regular file.
						metadata.filename = file.getName();
					}
					metadata.setMetadataValue(Metadata.Item.FILE_PATH, filePath);
					setSamLayout();
				} else if (menuElement.children != null) {
					for (XmlElement child : menuElement.children) {
						// Only children whose names map to a known frame type are built; any other
						// child is skipped.
						if (AbstractFrameFactory.FrameType.getType(child.name) != null) {
							AbstractFrame frame = AbstractFrameFactory.createAbstractFrame(child, this);
							if (frame != null) {
								children.add(frame);
							}
						}
					}
				}

				String source = menuElement.getAttribute("source");
				if (source != null) {
					this.source = source;
				}

				// The layout attribute applies only when setSamLayout did not change the layout
				// from LAYOUT_EMPTY, so stored content takes priority.
				if (layout == Layout.LAYOUT_EMPTY) {
					String layoutString = menuElement.getAttribute("layout");
					if (layoutString != null) {
						setLayout(Layout.getLayout(layoutString));
					}
				}
			}

			// This runs whether or not attributes exist, so item and badges are read in both the
			// path case and the child-frame case.
			if (menuElement.children != null) {
				for (XmlElement child : menuElement.children) {
					if ("item".equals(child.name)) {
						this.item = new Item(child, this);
					} else if ("badges".equals(child.name)) {
						badges = new Background(child);
					}
				}
			}
		}
	}

	public void setSamLayout() {
		// The layout changes only when the database has an entry for the path; otherwise it stays
		// as it was.
		SamContent frame = getSamContent();
		if (frame != null) {
			frameChild = frame;
			setLayout(frame.getLayout());
		}
	}

	public SamContent getSamContent() {
		if (metadata != null) {
			// With no stored path the map stays empty, and the query is made with no path filter.
			Map<String, String> map = new HashMap<String, String>();
			String path = metadata.getMetadataValue(Metadata.Item.FILE_PATH);
			if (!TextUtils.isEmpty(path)) {
				map.put("path", path);
			}

			ArrayList<Metadata> DBmetadataList = StaticMetadataDB.select(App.getInstance(),
					map, false);
			if (!DBmetadataList.isEmpty()) {
				// Only the first matching row is used.
				return ContentProvider.getContentImmediately(DBmetadataList.get(0));
			}
		}
		return null;
	}

	public Metadata getMetadata() {
		// Every call runs a new database query, so this returns metadata only while stored content
		// exists for the path.
		return getSamContent() != null ? metadata : null;
	}

	@Override
	public String getIcon() {
		// Once metadata exists, the normal icon is the same as the selected icon, both taken from
		// metadata.getSamIcon().
		return metadata == null ? super.getIcon() : getIconSelected();
	}

	@Override
	public String getIconSelected() {
		return metadata == null ? super.getIconSelected() : metadata.getSamIcon();
	}
}
