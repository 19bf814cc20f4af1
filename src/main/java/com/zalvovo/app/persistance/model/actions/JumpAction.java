/*
 * Finds a stored Metadata entry, either by id or by path and file name, loads its content at once
 * and looks up the target frame by id inside it. From that frame it walks up the parent links and
 * collects each frame whose parent has more than one child, then adds the Metadata itself at the
 * end. The same collection runs when content arrives through the OnContentParsed callback. execute
 * returns true whenever it is called, even when nothing is found.
 */
package com.zalvovo.app.persistance.model.actions;

import android.content.Context;

import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.fragments.MasterFragment;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.XmlAttribute;
import com.zalvovo.app.persistance.model.XmlElement;
import com.zalvovo.app.persistance.model.elements.AbstractFrame;
import com.zalvovo.app.persistance.model.elements.Frame;
import com.zalvovo.app.persistance.model.elements.SamContent;

import java.util.ArrayList;

public class JumpAction extends AbstractAction implements ContentProvider.OnContentParsed {

	public String frameId;
	public String samPath;
	public String samFilename;
	public String samId;

	public JumpAction(XmlElement xml) {
		super(xml);
		// Attributes are matched by id: "id" sets the frame id, while "path" and "filename" set
		// the lookup keys. samId is never read from XML, so jumps built from XML search by path
		// and file name.
		if (xml.attributes != null) {
			for (XmlAttribute attribute : xml.attributes) {
				if ("id".equals(attribute.id)) {
					this.frameId = attribute.value;
				} else if ("path".equals(attribute.id)) {
					this.samPath = attribute.value;
				} else if ("filename".equals(attribute.id)) {
					this.samFilename = attribute.value;
				}
			}
		}
	}

	/**
	 * Builds a jump without XML. The base constructor accepts null, which leaves title, icon and
	 * nested actions unset.
	 */
	public JumpAction(String frameId, String samId, String samPath, String samFilename) {
		super(null);
		this.frameId = frameId;
		this.samId = samId;
		this.samPath = samPath;
		this.samFilename = samFilename;
	}

	public JumpAction(String frameId, String samId) {
		this(frameId, samId, null, null);
	}

	public JumpAction(String frameId, String samPath, String samFilename) {
		this(frameId, null, samPath, samFilename);
	}

	@Override
	public boolean execute(MasterFragment mf, AbstractFrame frameChild) {
		if (mf != null) {
			ArrayList<Metadata> samsFound = null;
			// samId takes priority. A path lookup needs both path and file name; without them
			// nothing is searched.
			if (this.samId != null) {
				samsFound = StaticMetadataDB.select(mf.context, new String[] {"id" }, new String[] {this.samId }, false);
			} else if (this.samPath != null && this.samFilename != null) {
				samsFound = StaticMetadataDB.select(mf.context,
								new String[] {"path", "name" }, new String[] {this.samPath, this.samFilename }, false);
			}
			if (samsFound != null && !samsFound.isEmpty()) {
				// When several rows match, only the first one is used.
				Metadata mdc = samsFound.get(0);
				SamContent sc = ContentProvider.getContentImmediately(mdc);
				contentAvailable(mdc, sc, mf.context);
			}
		}
		return true;
	}

	/**
	 * Collects the frames on the path from the target frame up to the root
	 * that have siblings, followed by the {@link Metadata}
	 */
	private void contentAvailable(Metadata mdc, SamContent sc, Context context) {
		if (sc == null) {
			return;
		}
		AbstractFrame af = sc.findFrameById(this.frameId);
		if (af != null) {
			ArrayList<AbstractFrame> parents = new ArrayList<AbstractFrame>();
			do {
				// A frame directly under the Metadata counts only when the content has more than
				// one child. A frame under a Frame counts only when that Frame has more than one
				// child. Example: a frame under a Frame with three children is added, but one
				// under a Frame with a single child is not.
				if (af.parent instanceof Metadata && sc.hasChildren() && sc.getChildren().size() > 1) {
					parents.add(af);
				} else if (af.parent instanceof Frame && ((Frame) af.parent).getChildren().size() > 1) {
					parents.add(af);
				}
				// The loop ends at the top of the parent chain, where parent is null.
				af = af.parent;
			} while (af != null);
			parents.add(mdc);
		}
	}

	@Override
	public void onContentParsed(SamContent sc, Metadata mdc, Context context) {
		contentAvailable(mdc, sc, context);
	}
}
