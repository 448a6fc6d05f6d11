/*
 * Builds an in-memory index of language packs, mapping each pack name to its versions and each
 * version to its folder names. addFolder and addVersion fill the index entry by entry, creating an
 * entry the first time a name appears. Callers can then test a version for an A/B folder pair,
 * read the whole map, or print it.
 */
package com.sylato.fleksy.cloud.download;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class to hold information about the available language packs versions on s3.
 * basically a Map: [language_name,  List: of versions]
 * It is not generic and the tree structure corresponds directly to how the information
 * is found in s3.
 */
public final class LanguagePackIndex
{
	/**
	 * The version is registered before its folder, so any version that has folders also appears in
	 * the entry's versions list.
	 */
	public final LanguagePackEntry addFolder(String name, String fullVersion, String folder)
	{
		LanguagePackEntry lpr = this.addVersion(name, fullVersion);
		lpr.addFolder(fullVersion, folder);
		return lpr;
	}

	public final LanguagePackEntry addVersion(String name, String fullVersion)
	{
		// This is get-or-create: the first call for a name makes its entry, and later calls add to
		// that same entry.
		LanguagePackEntry lpr = languages.get(name);
		if(lpr == null)
		{
			lpr = new LanguagePackEntry();
			languages.put(name, lpr);
		}
		lpr.addVersion(fullVersion);
		return lpr;
	}

	private List<String> getVersions(String name)
	{
		LanguagePackEntry pe = languages.get(name);
		return pe.getVersions();
	}

	private String getLatestVersion(String name)
	{
		String latest = null;
		LanguagePackEntry pe = languages.get(name);
		List<String> l = pe.getVersions();
		if(l != null && l.size() != 0)
		{
			// The entry's own list is sorted in place, as strings, so with "2" and "10" stored,
			// "2" is returned as the latest.
			Collections.sort(l);
			latest = l.get(l.size()-1);
		}
		return latest;
	}

	public final boolean hasAbFolders(String name, String fullVersion)
	{
		LanguagePackEntry pe = languages.get(name);
		if(pe != null)
		{
			List<String> fv = pe.getFolders(fullVersion);
			// Because addFolder skips duplicates, size 2 means two distinct folders; [A,B] gives
			// true, while [A] or [A,B,C] give false.
			return fv != null && fv.size()==2 && fv.contains("A") && fv.contains ("B");
		}
		return false;
	}

	private HashMap<String, LanguagePackEntry> languages = new HashMap<String, LanguagePackEntry>();

	public final HashMap<String, LanguagePackEntry> getLanguages()
	{
		// The live map is returned, so a caller's changes alter this index.
		return languages;
	}

	@Override
	public final String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("S3LanguagePacks:\n");
		for (Map.Entry<String, LanguagePackEntry> language: languages.entrySet())
		{
			String name = language.getKey();
			LanguagePackIndex.LanguagePackEntry versions = language.getValue();
			ret.append(" " + name + ":\n");
			ret.append("  Versions:\n");
			for (String version: versions.getVersions())
			{
				ret.append("   " + version + "\n");
				List<String> folders = versions.getFolders(version);
				if (folders != null)
				{
					// Folder names are written with no separator, so folders A and B print as
					// "Folders [AB]".
					ret.append("    Folders [");
					for (String folder: folders)
						ret.append(folder);
					ret.append("]");
				}
				ret.append("\n");
			}
		}
		return ret.toString();
	}

	/**
	 * Versions keep insertion order without duplicates; getFolders returns null for a version that
	 * has no folders.
	 */
	public final class LanguagePackEntry
	{
		// there can be more than one folder per version
		// e.g. 1234 - A/B
		private HashMap<String, List<String>> folders = new HashMap<String, List<String>>();

		private List<String> versions = new ArrayList<String>();

		public final List<String> getVersions()
		{
			return versions;
		}

		public final void addVersion(String version)
		{
			if(!versions.contains(version))
				versions.add(version);
		}

		public final void addFolder(String version, String folder)
		{
			List<String> f = getFolders(version);
			if(f == null)
			{
				f = new ArrayList<String>();
				folders.put(version, f);
			}

			if(!f.contains(folder))
				f.add(folder);
		}

		public final List<String> getFolders(String fullVersion)
		{
			return folders.get(fullVersion);
		}
	}
}
