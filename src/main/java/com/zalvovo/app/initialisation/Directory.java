package com.zalvovo.app.initialisation;

import com.zalvovo.app.App;
import com.zalvovo.app.db.StaticMetadataDB;
import com.zalvovo.app.persistance.model.ContentProvider;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.persistance.model.elements.Frame;

import java.io.File;
import java.util.ArrayList;

public class Directory extends Frame {

	/**
	 * Constructs a Virtual Directory for the given directory path.
	 * Populates all folders and samdroids into this virtual directory.
	 *
	 * @param path - The directory path
	 */
	public Directory(String path) {
		// Recursive: each subdirectory becomes a nested Directory built the same way, so the whole
		// tree below path is read here. In children, folders come before metadata entries.
		super(null, null);
		title = path;

		ArrayList<File> folders = StaticMetadataDB.selectSubDirectoriesFrom(App.getInstance(), path);
		for (File f : folders) {
			this.getChildren().add(new Directory(f.getAbsolutePath()));
		}
		ArrayList<Metadata> samdroids = ContentProvider.getMetadataList(App.getInstance(), path);
		for (Metadata md : samdroids) {
			this.getChildren().add(md);
		}
	}
}
