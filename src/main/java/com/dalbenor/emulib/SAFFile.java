/*
 * Wraps either a java.io.File or a Storage Access Framework document Uri behind one File-like API,
 * with the constructors choosing the mode. In file mode each call goes straight to java.io.File.
 * In document mode, metadata (id, name, MIME type, flags, size, time) is fetched by one
 * ContentResolver query with the shared projection and cached until invalidate() or reset().
 * Listing, copying, deleting and stream opening are built on that cache, and child and parent Uris
 * are derived by editing the encoded document id in the Uri string. getStorageRoots gathers the
 * starting directories for the device.
 */
package com.dalbenor.emulib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/*  This class supports both classic file access and SAF document
 *  access.
 *
 *  Notes:
 *     - if SAFFile.file is not null, it uses classic file access,
 *           SAFFile.uri ignored
 *     - if SAFFile.file is null, it uses SAF document access,
 *           SAFFile.uri may be null or valid
 *     - in a file uri, authority is empty, such as:
 *           file:///Path
 *       while in a content uri it is not empty, such as:
 *           content://authority_string/path_string
 *       this way we can differenciate between the two
 *     - SAF documents are checked against the permissions granted
 *       by the SAF itself and the document flags.
 *       Otherwise, if file is not null, it queries the system
 *       as any other java application uses a file.
 *
 *  Fields:
 *    - Context context - the context to be used while accessing SAF documents
 *    - Uri uri - the SAFDocument's Uri (null if not in SAF document access mode)
 *      Only used when `file` is null.
 *    - File file - the real files's File (null if not in classic file access mode)
 *      Only used when `uri` is null.
 *
 * */


public class   SAFFile
{
	private Uri     uri     = null;
	private File    file    = null;
	private Context context = null;

	/**
	 * Stays true after a failed or empty query, so a missing document is not queried again until
	 * invalidate(); an exception during the query leaves it false, so the next accessor retries.
	 */
	private boolean loaded;
	/**
	 * Set from whether the document id column was non-null; exists() relies on it in document
	 * mode.
	 */
	private boolean hasDocumentId;
	private String  displayName;
	private String  mimeType;
	private long    flags;
	private long    size;
	private long    lastModified;

	// Methods:
	// Constructors:
	public SAFFile()
	{
		// Neither mode is set, so existence and permission checks return false, and name, path and
		// Uri calls return null.
		this.context = null;
		uri  = null;
		this.file = null;
		reset();
	}

	public SAFFile(File file)
	{
		this.context = null;
		// No context is kept, which is harmless because file mode never touches the
		// ContentResolver.
		this.file = file;//SAF: disabled
		uri  = null;
		reset();
	}

	// constructor from a Uri (file or document)
	public SAFFile(Context pContext,Uri documentTreeUri)
	{
		context = pContext;
		reset();

		try
		{
			// A null or empty Uri leaves the object in neither mode.
			if ( documentTreeUri == null || Uri.EMPTY.equals(documentTreeUri) )
			{
				file = null;
				uri  = null;
			}
			else if ( documentTreeUri.getScheme().equals("file") == true || documentTreeUri.getAuthority().isEmpty() == true )
			{// if file
				file = new File( documentTreeUri.getPath() );
				uri  = null;
			}
			else
			{// if document
				uri = documentTreeUri;
				file = null;

				// check if uri has been sor NOT selected from the treeUri
				if ( documentTreeUri.getScheme().equals("content") )
				{
					// Hack: for possible different configuration, if it returns
					// to /root/:
					if ( documentTreeUri.getPath().startsWith("/root/") )
					{
						uri = Uri.parse( uri.toString().replaceAll("/root/(.+)$","/tree/$1%3A") );
					}

					if ( uri != null && DocumentsContract.isTreeUri(uri) && DocumentsContract.isDocumentUri(context, uri) == false )
					{
						try
						{
							final String docId = DocumentsContract.getTreeDocumentId( uri );
							uri = DocumentsContract.buildDocumentUriUsingTree( uri, docId );
						}
						catch( Exception e )
						{
							// If the tree id cannot be read, the object falls back to neither
							// mode.
							uri = null;
						}
					}
				}
			}
		} catch (Exception e)
		{
			// Any exception, such as a null scheme or authority, is logged and clears both modes.
			Log.e("emulib", "SAFFile(URI='" + documentTreeUri + "'): " + e.toString());
			file = null;
			uri = null;
		}
	}

	/**
	 * Strings starting with "/" become Files directly and all others are parsed as Uris. A string
	 * without a scheme makes getScheme() return null, so the equals call throws and the catch
	 * leaves both fields null. Schemes other than file or content that have an authority keep the
	 * parsed Uri unchanged.
	 */
	public SAFFile(Context pContext, String fileName)
	{
		context = pContext;
		reset();

		try
		{
			if ( fileName == null || fileName.equals("") )
			{
				file = null;
				uri = null;
			}
			else
			{
				uri = fileName.startsWith("/") == true ? null : Uri.parse( fileName );

				if ( uri == null )
				{
					file = new File(fileName);
				}
				else if ( uri.getScheme().equals("file") == true || uri.getAuthority().isEmpty() == true )
				{// if file
					file = new File( uri.getPath() );
					uri  = null;
				}
				else if ( uri.getScheme().equals("content") )
				{// if document
					// Hack: for possible different configuration, if it returns
					// to /root/:
					if ( uri.getPath().startsWith("/root/") )
					{
						// Same /root/ to /tree/ rewrite as in the Uri constructor.
						uri = Uri.parse( uri.toString().replaceAll("/root/(.+)$","/tree/$1%3A") );
					}

					if ( uri != null && DocumentsContract.isTreeUri(uri) && DocumentsContract.isDocumentUri(context, uri) == false )
					{
						try
						{
							final String docId = DocumentsContract.getTreeDocumentId( uri );
							uri = DocumentsContract.buildDocumentUriUsingTree( uri, docId );
						}
						catch( Exception e )
						{
							uri = null;
						}
					}
				}
			}
		} catch (Exception e)
		{
			Log.e("emulib", "SAFFile(FileName='" + fileName + "'): " + e.toString());
			file = null;
			uri = null;
		}
	}
	// end of constructors
	private boolean loadMetadata() {
		// Only document mode queries, and only once per load. A null cursor throws inside the try
		// and leaves loaded false.
		if (!loaded && uri != null)
		{
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;

			try
			{
				cursor = cr.query(uri, projection, null, null, null);

				if (cursor.moveToFirst() == false || readMetadata(cursor) == false)
				{
					// For any failure of read, e.g. due to SAF backend has been removed or unloaded,
					// we should reset the status.
					reset();
					// Caches the negative result: the fields are cleared, so exists() and the type
					// checks return false without re-querying.
					loaded = true;
				}
			}
			catch (Exception ignore)
			{
			}
			finally
			{
				closeQuietly(cursor);
			}
		}
		return loaded;
	}

	/**
	 * Runtime exceptions from close() are rethrown and only checked exceptions are swallowed.
	 */
	static private void closeQuietly(AutoCloseable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (RuntimeException rethrown)
		{
			throw rethrown;
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Column order is fixed: readMetadata and listFiltered read these by index 0 to 5, so any
	 * reordering must be matched there.
	 */
	private static final String[] projection = new String[] {
			Document.COLUMN_DOCUMENT_ID,
			Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE,
			Document.COLUMN_FLAGS,
			Document.COLUMN_SIZE,
			Document.COLUMN_LAST_MODIFIED,
	};

	/**
	 * Clears the cache to the unknown state; it does not touch file, uri or context.
	 */
	private void reset()
	{
		loaded = false;
		hasDocumentId = false;
		displayName  = null;
		mimeType = null;
		flags    = 0;
		size     = 0;
		lastModified     = 0;
	}

	/**
	 * On Android Q and later each storage volume contributes the initial Uri of its
	 * open-document-tree intent, which then goes through the Uri constructor. Older versions
	 * derive volume roots from the app's external files directories.
	 */
	static public ArrayList getStorageRoots( Context context )
	{
		ArrayList roots = new ArrayList();
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
		{// SAF
			final StorageManager sm = (StorageManager) context.getSystemService (Context.STORAGE_SERVICE);
			final List<StorageVolume> sVolumes = sm.getStorageVolumes();

			for ( final StorageVolume sVolume : sVolumes )
			{
				final Intent i = sVolume.createOpenDocumentTreeIntent();
				final Uri uri = i.getParcelableExtra("android.provider.extra.INITIAL_URI");
				if (uri != null )
				{
					roots.add(new SAFFile(context,uri));
				}
			}
		}
		else
		{
			final File[] ExternalDirFiles = context.getExternalFilesDirs(null);
			if ( ExternalDirFiles != null )
			{
				for ( final File pExternalFiles : ExternalDirFiles )
				{
					if ( pExternalFiles == null )
						continue;
					// Cuts the app-specific suffix, e.g.
					// /storage/emulated/0/Android/data/pkg/files becomes /storage/emulated/0.
					final String rootPathFile = pExternalFiles.getAbsolutePath().replaceAll("\\/Android\\/.*","");
					final File rootDir = new File( rootPathFile );
					if (rootDir.isDirectory() == true && rootDir.canWrite() == true )
					{
						roots.add(new SAFFile(context,rootPathFile));
					}
				}
			}
		}
		// The default directory is added on every version when it is a writable directory, without
		// checking against the roots already added, so it can appear twice.
		final String pathDefDir = EMULib.getDefaultDir( context );
		File defDir = null;
		if ( pathDefDir != null )
			defDir = new File(pathDefDir);
		if (defDir != null && defDir.isDirectory() && defDir.canWrite() == true)
			roots.add(new SAFFile(context, pathDefDir));

		return roots;
	}

	/**
	 * A null MIME column rejects the row before any field is changed, so the cached state stays as
	 * it was.
	 */
	private boolean readMetadata(Cursor cursor)
	{
		// If current backend returns an invalid MIME type, it is not a valid media, just skip it.
		if (cursor.isNull(2))
		{
			// invalid media file here.
			return false;
		}

		hasDocumentId = !cursor.isNull(0);
		displayName  = cursor.isNull(1) ? null : cursor.getString(1);
		mimeType     = cursor.isNull(2) ? null : cursor.getString(2);
		flags        = cursor.isNull(3) ? 0 : cursor.getLong(3);
		size         = cursor.isNull(4) ? 0 : cursor.getLong(4);
		lastModified = cursor.isNull(5) ? 0 : cursor.getLong(5);
		loaded = true;
		return true;
	}

	/**
	 * Truncating write; see the overload below.
	 */
	public OutputStream openOutputStream()
	{
		return openOutputStream(false);
	}

	/**
	 * Returns null on any failure instead of throwing.
	 */
	public OutputStream openOutputStream( boolean append )
	{
		OutputStream os = null;

		try
		{
			if ( this.file != null )
			{
				// classic file access
				final String pathDir = this.file.getParent();
				// Missing parent directories are created first; if mkdirs fails, null is returned.
				if  ( pathDir != null )
				{
					final File dir = new File(pathDir);
					if ( dir.exists() == false && dir.mkdirs() == false )
					{
						return null;
					}
				}
				os = new FileOutputStream(file,append);
			}
			else if ( this.uri != null )
			{
				// SAF
				invalidate();
				// The cache is dropped first, so exists() sees the provider's current state rather
				// than a stale answer.
				if (exists() == false)
				{
					// The document is created under the parent derived from this Uri's string,
					// using the cached or parsed name.
					Uri fileUri = DocumentsContract.createDocument(context.getContentResolver(),
							Uri.parse(getParentPath()),
							"application/octet-stream",
							getName());
					// If the provider created the document under a different Uri, that document is
					// deleted and the stream is still opened on this.uri. A failure there is
					// logged by the catch and null is returned.
					if ( fileUri != null && uri.equals(fileUri) == false )
					{
						Log.e("emulib", "SAFFile.openOutputStream(): Created URI='" + fileUri + "' is not the same as requested URI='" + uri + "'!");
						DocumentsContract.deleteDocument(context.getContentResolver(), fileUri);
					}
					// invalidate, since we have changed the storage
					invalidate();
				}

				// Mode "wa" appends and "w" writes from the start.
				os = this.context.getContentResolver().openOutputStream(uri, append == true ? "wa" : "w");
			}
		} catch (Exception e)
		{
			Log.e("emulib", "SAFFile('" + getPath() + "').openOutputStream(): " + e.toString());
		}
		return os;
	}

	public  boolean canRead()
	{
		boolean answer = false;
		if ( this.file != null )
		{
			answer = this.file.canRead();
		}
		else if ( this.uri == null )
		{
			answer = false;
		}
		else
		{
			// In document mode the SAF grant is checked first, then the document must have an id
			// and a non-empty MIME type.
			final int perm = context.checkCallingOrSelfUriPermission(this.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
			answer = loadMetadata() && hasDocumentId && !TextUtils.isEmpty(mimeType);
		}
		return answer;
	}


	public  boolean canWrite()
	{
		boolean answer = false;
		if ( this.file != null )
		{
			answer = this.file.canWrite();
		}
		else if ( this.uri == null )
		{
			answer = false;
		}
		else
		{
			// Write access needs the grant plus a write flag, a delete flag, or, for a directory,
			// the create-child flag.
			final int perm = context.checkCallingOrSelfUriPermission(this.uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			if (perm != PackageManager.PERMISSION_GRANTED) {
				return false;
			}

			answer = loadMetadata() && !TextUtils.isEmpty(mimeType) &&
					((flags & Document.FLAG_SUPPORTS_WRITE) != 0
							|| ((flags & Document.FLAG_SUPPORTS_DELETE) != 0)
							|| (Document.MIME_TYPE_DIR.equals(mimeType)
							&& ((flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0)));
		}
		return answer;
	}

	/**
	 * Success is judged by the byte count only: errors while reading or writing are logged, and
	 * the count is then compared with this.length(). If length() returns 0, e.g. when metadata
	 * cannot load, any copy counts as done.
	 */
	public boolean copyTo( SAFFile fileDestination )
	{
		boolean result = true;
		if ( fileDestination == null )
			return false;
		Log.i("emulib","Copying '" + this.getName() + "' to '"+fileDestination.getPath()+"'...");
		final InputStream      is = this.openInputStream();
		if ( is == null )
		{
			Log.e("emulib","Failed copying '" + getName() + "', cannot open input file");
			return false;
		}
		final OutputStream     os = fileDestination.openOutputStream();
		if ( os == null )
		{
			Log.e("emulib","Failed copying '" + getName() + "', cannot open output file");
			try { is.close(); } catch (Exception ex) {}
			return false;
		}
		long bytes = 0;
		try
		{
			// Copies in 16 KB chunks until read returns 0 or -1.
			final byte[]            buf      = new byte[16384];
			int             len      = 0;
			while ( (len = is.read(buf)) > 0 )
			{
				os.write(buf, 0, len);
				bytes+=len;
			}
			os.flush();
		}
		catch ( Exception ex )
		{
			Log.e("emulib","Failed copying '" + getName() + "' to '"+fileDestination.getPath()+"': "+ex.toString());
		}

		try { os.close(); } catch ( Exception ex ) {}
		try { is.close(); } catch ( Exception ex ) {}

		if ( bytes < this.length() )
		{
			Log.e("emulib","Failed copying '" + getName() + "' to '"+fileDestination.getPath()+"': "+bytes+"/"+this.length()+" bytes done");
			// A short copy removes the partial destination and reports failure.
			fileDestination.delete();
			result = false;
		}
		return result;
	}

	/**
	 * Copies only non-directory entries whose name fully matches the pattern and whose
	 * lastModified is strictly greater than timeNewer. Returns how many copies succeeded.
	 */
	public int copyFilesTo( SAFFile directoryDestination, Pattern filePattern, long timeNewer )
	{
		Log.i("emulib","Copying '" + filePattern.toString() + "' from '"+getPath()+"' to '"+directoryDestination.getPath()+"'...");
		int copiedFiles = 0;
		final SAFFile[] files = this.listFiltered( filePattern, false );
		for ( final SAFFile file : files )
		{
			SAFFile fileDestination = directoryDestination.getChild( file.getName() );
			if ( file.lastModified() > timeNewer && file.copyTo( fileDestination ) )
				copiedFiles++;
		}
		return copiedFiles;
	}

	/**
	 * Builds the child's location without checking that it exists, so the result can be used to
	 * create a new file.
	 */
	public SAFFile getChild( String fileName )
	{
		SAFFile result = null;
		// Sanity tests: if this exists and is not a directory, fail
		if ( this.exists() && this.isDirectory() == false )
		{
			// An existing non-directory yields an empty object in neither mode instead of null.
			return new SAFFile();
		}

		try
		{
			if ( this.file != null )
				result = new SAFFile(new File(this.file.getAbsolutePath(),fileName));
			else if ( this.uri != null )
			{
				// peak last URI char:
				final String uriString = this.uri.toString();
				// A root document id ending in "%3A" takes the name directly, e.g.
				// .../document/primary%3A gives .../document/primary%3Agames. Deeper ids get "%2F"
				// plus the name, e.g. primary%3Agames%2Fa.rom, and Uris without %3A get a plain
				// "/" segment. Each result goes through the String constructor.
				if ( uriString.endsWith("%3A") == true )
					result = new SAFFile(context,uriString + Uri.encode(fileName));
				else if ( uriString.contains("%3A") == true )
					result = new SAFFile(context,uriString + "%2F" + Uri.encode(fileName));
				else
					result = new SAFFile(context,uriString + "/" + Uri.encode(fileName));
			}
			else
				result = new SAFFile();
		}
		catch( Exception e )
		{
			result = new SAFFile();
		}

		return result;
	}


	/**
	 * Returns false on any exception or when neither mode is set.
	 */
	public boolean delete()
	{
		Log.i("emulib","Deleting '" + getName() + "'...");
		boolean isDeleted = false;
		try
		{
			if ( this.file != null )
				return this.file.delete();
			if ( this.uri != null )
			{
				isDeleted = DocumentsContract.deleteDocument(context.getContentResolver(), uri);
			}
		} catch (Exception e) {
		}
		return isDeleted;
	}

	/**
	 * Only non-directories matching the pattern are deleted; the count of successful deletes is
	 * returned.
	 */
	public int deleteMatching( Pattern pattern )
	{
		int nFiles = 0;
		SAFFile[] files = this.listFiltered( pattern, false );
		for ( SAFFile file : files )
		{
			if ( file.delete() )
				nFiles++;
		}
		return nFiles;
	}

	/**
	 * In document mode the answer comes from the cache, so after outside changes invalidate() is
	 * needed for a fresh result.
	 */
	public boolean exists()
	{

		if ( this.file != null )
			return this.file.exists();
		else if ( loadMetadata() )
			return hasDocumentId;
		else
			return false;
	}

	public String getPath()
	{
		// The absolute path, the Uri string, or null.
		return this.file != null ? this.file.getAbsolutePath() : ( this.uri != null ? this.uri.toString() : null);
	}

	/**
	 * The provider's display name is preferred. Without it the name is cut from the Uri: text
	 * after the last %2F or %3A, decoded, e.g. .../document/primary%3Agames%2Fa.rom gives "a.rom";
	 * failing that, text after the last "/".
	 */
	public String getName() {
		if (file != null)
		{
			return file.getName();
		}
		else
		{
			String name = null;
			if (loadMetadata())
			{
				name = displayName;
			}
			if ( name != null )
			{
				return name;
			}
			if ( uri == null )
			{
				return null;
			}
			if ( uri.toString().contains("%3A") == true )
			{
				return Uri.decode(uri.toString().replaceAll("^.*%(2F|3A)",""));
			}
			if ( uri.toString().matches("^.*/.+$") == true )
			{
				return Uri.decode(uri.toString().replaceAll("^.*/",""));
			}
			return null;
		}
	}

	public Uri getUri()
	{
		Uri fileUri = null;
		if ( this.uri != null )
		{
			fileUri = this.uri;
		}
		else if ( this.file != null )
		{
			// File mode builds a content Uri with an empty authority, which the constructors would
			// treat as a file Uri again.
			fileUri = Uri.parse("content:///"+Uri.encode(this.file.getAbsolutePath()));
		}
		return fileUri;
	}

	/**
	 * Works on the encoded string. Examples: .../document/primary%3Agames%2Fa.rom gives
	 * .../document/primary%3Agames, and .../document/primary%3Agames gives
	 * .../document/primary%3A. A Uri without %3A and with at least three slashes loses its last
	 * segment; anything else gives null.
	 */
	public String getParentPath()
	{
		String parentPath = null;
		if ( this.file != null )
		{
			parentPath = this.file.getParent();
		}
		else
		{
			if (uri==null)
				parentPath = null;
			else
			{
				final String inUri = uri.toString();
				if ( (inUri.matches(".*/document/.*%2F.+")) == true )
				{
					parentPath = inUri.replaceAll("/document/(.*)%2F.+?$","/document/"+"$1");
				}
				else if ( (inUri.matches(".*/document/.*%3A.+")) == true )
				{
					parentPath = inUri.replaceAll("/document/(.*)%3A.+?$","/document/"+"$1"+"%3A");
				}
				else if ( (inUri.contains("%3A")) == false && (inUri.matches(".*://.*/.*/.*")) == true )
				{
					parentPath = inUri.replaceAll("^(.*://.*/.*)/.*?$","$1");
				}
				else {
					parentPath = null;
				}
			}
		}
		return parentPath;
	}

	public Uri toFileUri()
	{
		Uri fileUri = null;
		if ( this.uri != null )
		{
			fileUri = this.uri;
		}
		else if ( this.file != null )
		{
			fileUri = Uri.fromFile(this.file);
		}
		return fileUri;
	}

	public boolean isDocument()
	{
		return uri != null;
	}

	/**
	 * Only marks the cache stale; the values stay until the next accessor re-queries.
	 */
	public void invalidate() {
		loaded=false;
	}

	public boolean isDirectory()
	{
		if (file != null)
		{
			return file.isDirectory();
		}
		else
			return loadMetadata() && hasDocumentId && !TextUtils.isEmpty(mimeType) && Document.MIME_TYPE_DIR.equals(mimeType);
	}

	public boolean isFile() {
		if (file != null)
		{
			return file.isFile();
		}
		else {
			return loadMetadata() && hasDocumentId && !TextUtils.isEmpty(mimeType) && !Document.MIME_TYPE_DIR.equals(mimeType);
		}
	}

	public long lastModified()
	{
		if (file != null)
		{
			return file.lastModified();
		}
		else
			return loadMetadata() ? lastModified : 0;
	}

	public long length() {
		if (file != null)
		{
			return file.length();
		}
		else
			return loadMetadata() ? size : 0;
	}

	public SAFFile[] listFiles()
	{
		return listFiltered( null, true );
	}

	/**
	 * With directoriesAlso set, directories are always included and the pattern filters only
	 * files; otherwise directories are excluded. A null pattern accepts every file.
	 */
	public SAFFile[] listFiltered( final Pattern pattern, final boolean directoriesAlso ) {
		if (file != null)
		{
			final FileFilter filter;
			if ( directoriesAlso == true )
				if ( pattern == null )
					filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return true;
						}
					};
				else // pattern != null
					filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isDirectory() || pattern.matcher(pathname.getName()).matches();
						}
					};
			else // =false
				if ( pattern == null )
					filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return !pathname.isDirectory();
						}
					};
				else
					filter = new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return !pathname.isDirectory() && pattern.matcher(pathname.getName()).matches();
						}
					};

			// File.listFiles returns null for a non-directory or on an I/O error, which gives an
			// empty array.
			final File[] files = file.listFiles(filter);
			if (files == null) {
				return new SAFFile[0];
			}
			final SAFFile[] ret = new SAFFile[files.length];
			for (int i = 0; i < files.length; i++)
				if ( files[i] != null )
				{
					ret[i] = new SAFFile( files[i] );
				}
			return ret;
		}
		else if ( uri != null )
		{
			Cursor cursor = null;
			ArrayList<SAFFile> files = new ArrayList<>();
			try {
				ContentResolver cr = context.getContentResolver();
				// Children are queried through the tree, so this.uri must be a tree-based document
				// Uri, such as the one the constructors build.
				cursor = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(uri,
						DocumentsContract.getDocumentId(uri)),
						projection, null, null, null);
				while (cursor.moveToNext()) {
					final String documentsId = cursor.isNull(0) ? null : cursor.getString(0);
					final String displayName  = cursor.isNull(1) ? null : cursor.getString(1);
					final String mimeType     = cursor.isNull(2) ? null : cursor.getString(2);
					final boolean isDirectory = Document.MIME_TYPE_DIR.equals(mimeType);
					// Files need a non-null display name that fully matches the pattern;
					// directories pass on directoriesAlso alone.
					if ( (directoriesAlso == true && isDirectory == true) || ( isDirectory == false && displayName != null && (pattern == null || pattern.matcher(displayName).matches())))
					{
						SAFFile fo = new SAFFile( context, DocumentsContract.buildDocumentUriUsingTree(uri, documentsId) );
						// The constructor can drop the Uri on error, so such children are skipped.
						if (fo.isDocument())
						{
							// Configure current file object
							fo.readMetadata(cursor);
							files.add(fo);
						}
					}
				}
			}
			catch (Exception e)
			{
				// On an error the children gathered so far are still returned.
				Log.e("emulib", "SAFFile('" + uri + "').listFiles(): " + e.toString());
			}
			finally
			{
				closeQuietly(cursor);
			}
			return files.toArray(new SAFFile[files.size()]);
		}
		return new SAFFile[0];
	}

	/**
	 * Returns null when neither mode is set or opening fails; the caller must close the stream.
	 */
	public InputStream openInputStream() {
		InputStream is = null;
		try {
			if (file != null)
			{
				is = new FileInputStream(file);
			}
			else if ( uri != null )
			{
				is = this.context.getContentResolver().openInputStream(uri);
			}
		} catch (Exception e)
		{
			Log.e("emulib","SAFFile('"+getPath()+"').openInputStream(): "+e.toString());
		}
		return is;
	}
}
