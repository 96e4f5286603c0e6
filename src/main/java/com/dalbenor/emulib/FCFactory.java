/*
 * Builds the file-browser model for a set of emulator apps. It maps file names to emulator types,
 * lists and searches storage folders into sortable FCItem rows, binds those rows to views with
 * thumbnails and feature icons, and launches, unzips or deletes the chosen files. The constructor
 * fills the shared items list with TypeInfo entries, putting a package-specific entry first
 * whenever the app is not the combined host. typeFor(), row icon lookup and runFile() all take the
 * first matching entry in that list. FCItem is an inner class, so every row reads the factory's
 * activity, storage, emuLib, downloader and sort settings.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.dropbox.core.v2.files.FileMetadata;

public class FCFactory {
    /**
     * One file type: a short name, the package that handles it, the activity class to launch, and
     * a full-match file-name pattern. The icon is resolved lazily through loadIcon().
     */
    public static class TypeInfo {
        public String shortName = null, packageName = null, className = null;
        public Pattern filePattern = null;
        /**
         * -1 means the icon has not been looked up yet. getIdentifier() returns 0 for a missing
         * drawable, and 0 is not below 0, so a miss is cached and never retried; only an exception
         * leaves -1 for a later retry.
         */
        private int iconId = -1;

        public TypeInfo( String shortName, String packageName, String pattern ) {
            this.shortName = shortName;
            this.packageName = packageName;
            // Example: "vgba" gives "com.dalbenor.vgba.MainActivity", and a null short name gives
            // "com.dalbenor.emulib.MainActivity". A null pattern matches everything.
            this.className = "com.dalbenor." + (shortName != null ? shortName : "emulib") + ".MainActivity";
            this.filePattern = Pattern.compile( pattern != null ? pattern : ".*" );
            this.iconId = -1;
        }

        public int loadIcon( Context context ) {
            if (this.iconId < 0) {
                // Prefers the short name and falls back to the package name; with neither set, no
                // lookup happens and -1 is returned.
                String name = this.shortName != null ? this.shortName : this.packageName;
                if (name != null) {
                    try {
                        // Example: "com.dalbenor.vgba.free" becomes "vgba", which is looked up as
                        // "drawable/vgba".
                        name = name.replaceFirst( "\\.deluxe$", "" );
                        name = name.replaceFirst( "\\.free$", "" );
                        name = name.replaceFirst( "^.*\\.", "" );
                        this.iconId = context.getResources().getIdentifier(
                                "drawable/" + name, null, context.getPackageName() );
                    } catch (Exception e) {}
                }
            }
            return this.iconId;
        }

        public boolean matches( String filename ) {
            // matches() needs the whole name to fit the pattern, so ".*\\.(?i)(gba|agb)(\\.gz)?"
            // accepts "Game.GBA.gz" but rejects "Game.gba.bak".
            return filePattern.matcher( filename ).matches();
        }
    }

    /**
     * Order decides ownership because typeFor() returns the first match. "x.rom" goes to fmsx
     * before colem, and "x.dsk" goes to fmsx before speccy and colem. Zip comes first so archives
     * are always unpacked rather than run.
     */
    private static final TypeInfo[] typeInfos = {
            new TypeInfo( "zip",    "com.dalbenor.zip",    ".*\\.(?i)(zip)" ),
            new TypeInfo( "vgba",   "com.dalbenor.vgba",   ".*\\.(?i)(gba|agb)(\\.gz)?" ),
            new TypeInfo( "vgb",    "com.dalbenor.vgb",    ".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?" ),
            new TypeInfo( "ines",   "com.dalbenor.ines",   ".*\\.(?i)(nes|fds)(\\.gz)?" ),
            new TypeInfo( "mg",     "com.dalbenor.mg",     ".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?" ),
            new TypeInfo( "fmsx",   "com.dalbenor.fmsx",   ".*\\.(?i)(rom|mx1|mx2|dsk|fdi|cas)(\\.gz)?" ),
            new TypeInfo( "speccy", "com.dalbenor.speccy", ".*\\.(?i)(z80|sna|szx|scs|tap|tzx|trd|img|dsk|scl|mgt|sad|fdi|\\$)(\\.gz)?" ),
            new TypeInfo( "colem",  "com.dalbenor.colem",  ".*\\.(?i)(rom|cv|col|bin|dsk|fdi|ddp)(\\.gz)?" ),
    };

    /**
     * Accepts directories plus any name that matches at least one built-in type pattern.
     */
    public static class FCFilter implements FileFilter {
        private Pattern pattern;

        public FCFilter() {
            String s = "";
            // Patterns A and B combine to "(A)|(B)". Only the built-in typeInfos are used here,
            // not the package-specific entry that the constructor adds to items.
            for (TypeInfo info : typeInfos)
                s += (s.equals("") ?  "" : "|") + "(" + info.filePattern.pattern() + ")";

            this.pattern = Pattern.compile( s );
        }

        public Pattern getPattern() {
            return this.pattern;
        }

        @Override
        public boolean accept( File file ) {
            // Directories always pass so that browsing can descend into them whatever their names.
            return file.isDirectory() || pattern.matcher( file.getName() ).matches();
        }
    }

    /**
     * Sorts by modification time, larger first. Example: dates 200 and 100 give -1, so the 200
     * item comes first; equal dates give 0.
     */
    private static final Comparator newestFirst = new Comparator() {
        public int compareByDate( FCItem a, FCItem b ) {
            return a.date < b.date ? 1 : (a.date > b.date ? -1 : 0);
        }
        public int compare( Object a, Object b ) { return compareByDate( (FCItem)a, (FCItem)b ); }
    };

    /**
     * Case-insensitive name order, used whenever sortByDate is false.
     */
    private static final Comparator nameComparator = new Comparator() {
        public int compareByName( FCItem a, FCItem b ) {
            return a.name.compareToIgnoreCase( b.name );
        }
        public int compare( Object a, Object b ) { return compareByName( (FCItem)a, (FCItem)b ); }
    };

    /**
     * Produces section headers such as "yyyy-MM" when rows are sorted by date.
     */
    private static final SimpleDateFormat monthFormat = new SimpleDateFormat( "yyyy-MM" );

    private static boolean isZip( String filename ) {
        // Case-insensitive suffix test. Zip rows get no previews, no feature flags and no box-art
        // lookup.
        return filename.matches( "(?i).*\\.zip" );
    }

    /**
     * One list row: a file, folder, menu entry, cache entry or placeholder. info, sizeAndDate and
     * fileInfo are filled lazily. state is 0 when box art has not been looked up, 1 when there is
     * none or it is disabled, and 2 once it has been fetched. flags holds feature bits, with
     * 0x10000 marking that they have been computed.
     */
    public class FCItem implements Comparable<FCItem> {
        private String name, info;
        String path;
        private long size, date;
        private String sizeAndDate, fileInfo;
        private Drawable icon;
        private int iconRes;
        private boolean isFolder, isCache;
        int state, flags;
        private SAFFile file;
        private int itemId;
        private boolean checkable, checked;

        public int compareTo( FCItem o ) {
            // A null own name throws IllegalArgumentException, and a null name on the other item
            // fails inside compareToIgnoreCase.
            if (this.name != null)
                return this.name.compareToIgnoreCase( o.name );
            else throw new IllegalArgumentException();
        }

        public boolean isCache() {
            return isCache;
        }

        public boolean isFolder() {
            return isFolder;
        }

        // Check if file has box art.
        public boolean loadPreview( boolean up, final Runnable callback ) {
            // Folders, pathless rows and zips are marked state 1 and report no box art. When state
            // is already 2 and up is false, the method returns true without refetching. Otherwise
            // it returns whatever queueBoxArt() returns, and the listener settles state later.
            if( isFolder || path == null || isZip( path ) ) {
                state = 1;
                return false;
            }
            else if (state == 2 && !up) return true;
            else return downloader.queueBoxArt( path, getFileInfo(), null, new BoxArtFetcher.OnCompleteListener() {
                @Override
                public void onComplete( final BoxArtFetcher.BoxArtEntry entry ) {
                    // A late result for a closing activity is dropped before it can touch state or
                    // trigger a redraw.
                    if (activity.isFinishing()) return;
                    if( entry.state <= 1 ) {
                        state = 1; // Box art not found or fetched, stop searching.
                        return;
                    }
                    state = 2;
                    resetFlags(); // The new .box must be seen, or the redraw skips the preview.
                    if (callback != null)
                        callback.run();
                }
            } );
        }

        // Reset feature (preview, save, etc.) bits on next flags call if used.
        public void resetFlags() {
            // Clearing the word also clears the 0x10000 marker, so the next computeFlags() probes
            // the side files again.
            flags = 0;
        }

        public void setCheckable( boolean checkable ) { this.checkable = checkable; }

        public void setChecked( boolean checked ) { this.checked = checked; }

        public void setItemId( int itemId ) { this.itemId = itemId; }

        // Fully update feature bits.
        public int computeFlags( long latest ) {
            // The result is cached behind the 0x10000 marker until resetFlags() runs, so the file
            // probes happen once per row.
            if( (flags & 0x10000) == 0 ) {
                // Non-file rows are marked as computed with no feature bits, so later calls return
                // 0 at once.
                if( path == null || isFolder || isZip( path ) ) {
                    flags = 0x10000;
                    return flags & ~0x10000;
                }

                // Only path-based files are probed. For document files flags stays 0, no marker is
                // set, and every call returns 0 after rechecking. altpath drops the last
                // extension: "/roms/Game.gba" becomes "/roms/Game", which is then probed as
                // "/roms/Game.sav".
                if( file == null || !file.isDocument() ) {
                    String altpath = path.replaceFirst( "\\.[^\\.]*$", "" );

                    // .png and .box share bit 0x0040, so either one counts as a preview. Bit
                    // 0x0008 marks files modified after the given latest time.
                    flags = 0x10000 |
                            (emuLib.getPreferredFile( path + ".mid"  ).exists() ? 0x0010 : 0) | // FM synth available.
                            (emuLib.getPreferredFile( path + ".png"  ).exists() ? 0x0040 : 0) | // PNG preview available.
                            (emuLib.getPreferredFile( path + ".box" ).exists() ?  0x0040 : 0) | // Box art preview available.
                            (emuLib.getPreferredFile( altpath + ".sav"  ).exists() ? 0x0001 : 0) | // SRAM file available.
                            (emuLib.getPreferredFile( altpath + ".vba"  ).exists() ? 0x0020 : 0) | // RTC file available.
                            (emuLib.getPreferredFile( altpath + ".cht"  ).exists() ? 0x0002 : 0) | // Cheat file available.
                            (emuLib.getPreferredFile( altpath + ".ips"  ).exists() ? 0x0004 : 0) | // IPS patch available.
                            (emuLib.getPreferredFile( altpath + ".pal"  ).exists() ? 0x0080 : 0) | // Palette file available.
                            (date > latest ? 0x0008 : 0); // Newer than given time.
                }
            }
            // The marker bit is masked off, so callers only ever see feature bits.
            return flags & ~0x10000;
        }

        public SAFFile getFile() { return this.file; }

        public String getFileInfo() {
            // Computed once, only for files with a path; folders and pathless rows keep null.
            if( fileInfo == null && !isFolder && path != null )
                this.fileInfo = FileInfo.getFileId( storage.getSafFileByPath( path ) );
            return fileInfo;
        }

        public int getItemId() { return this.itemId; }

        public Drawable getIcon() {
            // An explicit drawable wins over a resource id; with neither set, the result is null.
            return icon == null ? (iconRes != 0 ? activity.getResources().getDrawable( iconRes ) : null) : icon;
        }

        public int getIconRes() { return this.iconRes; }

        public String getInfo() {
            // Pathless rows get "", which bindView() treats as "no info line" and replaces with
            // the size text.
            if( info == null )
                info = path != null ? new FileInfo( storage.getSafFileByPath( path ) ).toString() : "";
            return info;
        }

        public String getSizeAndDate() {
            if( sizeAndDate == null ) {
                // Folders show a fixed string resource. A size of 0 or less gives "" so that no
                // date is shown either.
                if( isFolder )
                    sizeAndDate = activity.getString( R.string.Q );
                else if( size <= 0 )
                    sizeAndDate = "";
                else {
                    // Example: 1572864 gives "1.50MB" and 2048 gives "2.00kB". Exactly 1024 gives
                    // "1024 bytes", because kB needs more than 1024. The date is then appended in
                    // the default locale's format.
                    sizeAndDate = size >= 1048576 ?
                            String.format( "%.2f", size / 1024.0 / 1024.0 ) + "MB" :
                            size > 1024 ?
                                    String.format( "%.2f", size / 1024.0 ) + "kB" :
                                    String.format( "%d", size ) + " bytes";
                    sizeAndDate = sizeAndDate + " (" + DateFormat.getDateInstance().format( new Date( date ) ) + ")";
                }
            }

            return sizeAndDate;
        }

        public String getName() { return this.name; }

        public String getPath() { return this.path; }

        public String getSection() {
            // Files get a month header "yyyy-MM" under date sorting, or their first character
            // upper-cased otherwise. Folders, pathless and nameless rows share foldersLabel, so
            // they group together.
            return path != null && ! isFolder && name != null && name.length() > 0 ?
                    (sortByDate ? monthFormat.format( new Date( date ) ) : name.substring( 0, 1 ).toUpperCase())
                    : foldersLabel;
        }

        private void applyThumbnail( ImageView image, Drawable thumbnail, boolean smallThumbnail, boolean transparent ) {
            // Height stays 0 until an aspect ratio is known, leaving the view free to size itself
            // vertically.
            int width = 160, height = 0; // Minimal thumbnail width.

            if( thumbnail != null ) {
                // Small thumbnails are anchored top-left and large ones stretched to the view.
                // transparent drops the backing drawable.
                image.setScaleType( smallThumbnail ? ImageView.ScaleType.FIT_START : ImageView.ScaleType.FIT_XY );
                image.setBackgroundResource( transparent ? 0 : R.drawable.t );
            
                if( smallThumbnail ) {
                    // Example: at density 2 the 160 base becomes 320 px, and a 240x160 image gets
                    // height 320*160/240 = 213.
                    float density = activity.getResources().getDisplayMetrics().density;
                    width = (int)(width * density + 0.5f);
                    if( thumbnail.getIntrinsicWidth() > 0 )
                        height = width * thumbnail.getIntrinsicHeight() / thumbnail.getIntrinsicWidth();
                } else {
                    // Large thumbnails use a third of the shorter screen side when that beats 160.
                    // Example: 1080x2340 gives 360; a 450 px short side gives 150, so 160 is kept.
                    Display display = activity.getWindowManager().getDefaultDisplay();
                    int w = display.getWidth(); // Screen width.
                    int h = display.getHeight(); // Screen height.
                    w = w < h ? w : h;
                    w = (int) (w / 3.0f); // Smaller screen side / 3.
                    if( w > 160 ) width = w;
                    if( thumbnail.getIntrinsicWidth() > 0 )
                        height = width * thumbnail.getIntrinsicHeight() / thumbnail.getIntrinsicWidth();
                }
            } else {
                // Without a thumbnail the row icon is shown centered. The width is at least 160 or
                // the icon's own width, and the height follows the icon's aspect ratio.
                image.setScaleType( ImageView.ScaleType.CENTER );
                image.setBackgroundResource( 0 );
                thumbnail = getIcon();
                int w = thumbnail != null ? thumbnail.getIntrinsicWidth() : 0;
                int h = thumbnail != null ? thumbnail.getIntrinsicHeight() : 0;
                if( w > width ) width = w;
                if( w > 0 ) height = width * h / w;
            }

            image.setMinimumWidth( width );
            image.setMinimumHeight( height );
            image.setImageDrawable( thumbnail );
        }

        private BitmapDrawable loadThumbnail( boolean useBoxArt ) {
            // Skips only when flags are computed and lack the preview bit. Example: 0x10000 equals
            // the test value and skips; 0 (not computed) or 0x10040 proceed.
            if( ! isFolder && path != null && (flags & 0x10040) != 0x10000 ) { // Skip if known to have no preview.
                try {
                    Resources res = activity.getApplicationContext().getResources();

                    // With useBoxArt, .box is tried before .png; without it, .png comes first and
                    // .box is the fallback. state 1 skips .box either way, and any exception
                    // yields null.
                    if( useBoxArt && state != 1 ) {
                        SAFFile file = emuLib.getPreferredFile( path + ".box" );
                        if( file.exists() && file.canRead() )
                            try( InputStream in = file.openInputStream() ) { return new BitmapDrawable( res, in ); }
                    }

                    SAFFile file = emuLib.getPreferredFile( path + ".png" );
                    if( file.exists() && file.canRead() )
                        try( InputStream in = file.openInputStream() ) { return new BitmapDrawable( res, in ); }

                    if( ! useBoxArt && state != 1 ) {
                        file = emuLib.getPreferredFile( path + ".box" );
                        if( file.exists() && file.canRead() )
                            try( InputStream in = file.openInputStream() ) { return new BitmapDrawable( res, in ); }
                    }
                } catch( Exception e ) {
                }
            }

            return null;
        }

        public View bindView( View view, long latest, boolean smallThumbnail, boolean transparent, boolean useBoxArt ) {
            TextView t1 = (TextView)view.findViewById( R.id.e1 );
            TextView t2 = (TextView)view.findViewById( R.id.f1 );
            TextView t3 = (TextView)view.findViewById( R.id.g1 );
            ImageView image = (ImageView)view.findViewById( R.id.d0 );
            ImageView checkMark = (ImageView)view.findViewById( R.id.W );

            String info = getInfo();
            String size = getSizeAndDate();

            // With no info text, the size line moves up into the info slot. Folders always drop
            // the size line.
            if( info.length() == 0 ) { info = size; size = ""; }
            else if( isFolder() ) { size = ""; }

            if( t1 != null ) t1.setText( getName() );
            if( t2 != null ) t2.setText( info );
            if( t3 != null ) t3.setText( size );
            if( image != null ) applyThumbnail( image,
                    loadThumbnail( useBoxArt ), smallThumbnail, transparent );

            if( checkMark != null )
                checkMark.setImageResource(! checkable ? 0 : (checked ? R.drawable.b: R.drawable.y) );

            // Feature icons come from the cached flags, so side files added later only show after
            // resetFlags().
            int flags = computeFlags( latest );

            image = (ImageView)view.findViewById( R.id.b0 ); // SRAM file available bit.
            image.setImageResource( (flags & 0x0001) != 0 ? R.drawable.r : 0 );

            image = (ImageView)view.findViewById( R.id.V ); // Cheat available bit.
            image.setImageResource( (flags & 0x0002) != 0 ? R.drawable.m : 0 );

            image = (ImageView)view.findViewById( R.id.X ); // IPS patch available bit.
            image.setImageResource( (flags & 0x0004) != 0 ? R.drawable.n : 0 );

            image = (ImageView)view.findViewById( R.id.Z ); // Newer than given time bit.
            image.setImageResource( (flags & 0x0008) != 0 ? R.drawable.p: 0 );

            image = (ImageView)view.findViewById( R.id.Y ); // FM synth data available bit.
            image.setImageResource( (flags & 0x0010) != 0 ? R.drawable.o: 0 );

            image = (ImageView)view.findViewById( R.id.c0 ); // RTC data available bit.
            image.setImageResource( (flags & 0x0020) != 0 ? R.drawable.s: 0 );

            image = (ImageView)view.findViewById( R.id.a0 ); // Palette file available bit.
            image.setImageResource( (flags & 0x0080) != 0 ? R.drawable.q: 0 );

            return view;
        }
        
        /**
         * Shared setup for label rows built from a name, info and path; size and date start at 0.
         */
        private void init( String name, String info, String path ) {
            this.file = null;
            this.name = name;
            this.info = info;
            this.path = path;
            this.fileInfo = this.sizeAndDate = null;
            this.isFolder = name.equals( ".." ) || this.name.equals( "." );
            this.isFolder |= this.path != null && this.path.matches( "content://.+/(tree|root)/[^/]+" );
            this.isCache = false;
            // Previews are disabled for pathless, folder and zip rows by starting them in state 1.
            this.state = this.path == null || this.isFolder || isZip( this.path ) ? 1 : 0; // Disable thumbnails for folders, no filenames and ZIP files.
            this.flags = 0;
            this.size = 0;
            this.date = 0;
            itemId = 0;
            this.checkable = false;
            this.checked = false;
        }
        
        /**
         * Row with an icon resource, as used for placeholders, parent rows and volume roots.
         */
        private FCItem( String name, String info, String path, int iconRes ) {
            init( name, info, path );
            this.iconRes = iconRes;
            this.icon = null;
        }

        /**
         * Row with a ready drawable, as used for menu entries.
         */
        private FCItem( String name, String info, String path, Drawable icon ) {
            init( name, info, path );
            this.iconRes = 0;
            this.icon = icon;
        }

        /**
         * Row built from a storage entry. Size and date come straight from the file; fancyTitle
         * swaps in a title when one is known.
         */
        private FCItem( SAFFile file, boolean fancyTitle ) {
            this.file = file;
            this.path = file.getPath();
            this.name = file.getName();
            this.size = file.length();
            this.date = file.lastModified();
            this.icon = null;
            this.iconRes = 0;
            this.info = this.sizeAndDate = this.fileInfo = null;
            this.isFolder = file.isDirectory();
            this.isCache = false;
            // Unlike init(), the zip test here uses the name rather than the path.
            this.state = this.path == null || this.isFolder || isZip( this.name ) ? 1 : 0; // Disable thumbnails for folders, no filenames and ZIP files.
            this.flags = 0;
            this.itemId = 0;
            this.checked = this.checkable = false;

            if (!this.isFolder) {
                // The icon comes from the first TypeInfo in items that matches the name. A file
                // that matches none keeps iconRes 0, so getIcon() returns null.
                for( TypeInfo info : (ArrayList<TypeInfo>) items )
                    if( info.matches( this.name ) ) {
                        this.iconRes = info.loadIcon( activity );
                        break;
                    }
            }
            else this.iconRes = folderIcon;

            // Builds fileInfo eagerly and replaces the shown name with its title when one exists.
            // Sorting and sections then use that title.
            if( fancyTitle && this.path != null && ! this.isFolder ) {
                this.fileInfo = getFileInfo();
                String title = FileInfo.getTitle( activity.getApplicationContext(), this.fileInfo );
                this.name = title == null ? this.name : title;
            }
        }

        /**
         * Row for a FileMetadata entry, mapped to a file of the same name in the activity's cache
         * directory and flagged as cache. state 1 keeps box-art lookups off.
         */
        private FCItem( FileMetadata entry ) {
            this.file = null;
            this.path = activity.getCacheDir().getAbsolutePath() + "/" + entry.getName();
            // Uses the client-modified time, so date sorting reflects that timestamp rather than
            // the cache copy.
            this.date = entry.getClientModified().getTime();
            this.name = entry.getName();
            this.size = entry.getSize();
            this.icon = null;
            this.iconRes = 0;
            this.info = this.sizeAndDate = this.fileInfo = null;
            this.isFolder = false;
            this.isCache = true;
            this.state = 1;
            this.flags = 0;
            this.itemId = 0;
            this.checked = this.checkable = false;

            for( TypeInfo info : (ArrayList<TypeInfo>) items )
                if( info.matches( this.name ) ) {
                    this.iconRes = info.loadIcon( activity );
                    break;
                }
        }
    }

    /**
     * View and sort settings read by rows and lists. Icons and useTitles only affect rows built
     * afterwards, while sortByDate is read at each sort and each getSection() call.
     */
    private boolean hideDotFiles = false, sortByDate = false;
    private int folderIcon = R.drawable.k, upIcon = R.drawable.l;
    private String foldersLabel = "(Folders)";
    private boolean useTitles = true;
    private Activity activity;
    private EMULib emuLib;
    private SAF storage;
    private BoxArtFetcher downloader;
    /**
     * Raw list of TypeInfo, searched first-match in insertion order. It is public and final, so
     * other code can read it but not replace it.
     */
    public final ArrayList items;

    public FCFactory( Activity activity ) {
        this.activity = activity;
        this.emuLib = new EMULib( activity );
        this.storage = new SAF( activity );
        this.downloader = new BoxArtFetcher( activity, emuLib.getAppDirectory() );

        this.items = new ArrayList();

        // Package name suggests a certain emulator.
        String packageName = activity.getPackageName();
        // Any app other than the combined host gets its own entry placed first. Its short name
        // comes from the built-in entry whose package matches, including ".deluxe" and ".free"
        // variants.
        if( ! packageName.equals( "com.dalbenor.emu" ) ) {
            String filePattern = null;
            try {
                // When the meta-data or its "filePattern" key is absent, filePattern stays null.
                // The entry then matches every name, and typeFor() never reaches the built-in
                // entries.
                filePattern = activity.getPackageManager().getApplicationInfo(
                    packageName, PackageManager.GET_META_DATA ).metaData.getString( "filePattern" );
            } catch( Exception e ) {}

            String shortName = null;
            for( TypeInfo info : typeInfos )
                if( packageName.equals( info.packageName ) ||
                    packageName.equals( info.packageName + ".deluxe" ) ||
                    packageName.equals( info.packageName + ".free" ) ) {
                        shortName = info.shortName;
                        break;
                }

            items.add( new TypeInfo( shortName, packageName, filePattern ) );
        }

        // Add all emulators.
        for( TypeInfo info : typeInfos )
            items.add( info );
    }

    // Path if accessible, ready to use URI if not.
    public int deleteAllAssociatedFiles( String path ) {
        // 0xffffff sets every bit used by deleteAssociatedFiles(), including the file itself.
        return deleteAssociatedFiles( path, 0xffffff );
    }

    // Path if accessible, ready to use URI if not.
    public int deleteAssociatedFiles( String path, int flags ) {
        // Collects the names selected by flags, then deletes each one both beside the file and in
        // the app directory.
        ArrayList<String> filenames = new ArrayList<String>();
        // cwd is the folder that contains the target file.
        SAFFile safFile, cwd = storage.getSafFileByPath( (safFile = storage.getSafFileByPath( path )).getParentPath() );
        SAFFile appdir = storage.getSafFileByPath( emuLib.getAppDirectory() );

        String filename = safFile.getName();
        // Bit map: 0x100000 is the file itself, 0x0010 .mid, 0x0040 .png and 0x080000 .box. All
        // four are appended to the full file name.
        if( (flags & 0x100000) != 0 ) filenames.add( filename );
        if( (flags & 0x0010) != 0 ) filenames.add( filename + ".mid" ); // FM synth data file.
        if( (flags & 0x0040) != 0 ) filenames.add( filename + ".png" ); // PNG preview file.
        if( (flags & 0x080000) != 0 ) filenames.add( filename + ".box" ); // Box art file.

        // Example: "Game.gba" yields "Game.sta", "Game.cht", "Game.sav", "Game.pal" and
        // "Game.ips". "GAME", which has no extension, yields "GAME.sta" and so on.
        if( filename.matches( "^.*\\.[^/\\.]*$" ) ) {
            if( (flags & 0x20000) != 0 ) filenames.add( filename.replaceAll( "\\.[^/\\.]*$", ".sta" ) );
            if( (flags & 0x0002) != 0 ) filenames.add( filename.replaceAll( "\\.[^/\\.]*$", ".cht" ) );
            if( (flags & 0x0001) != 0 ) filenames.add( filename.replaceAll( "\\.[^/\\.]*$", ".sav" ) );
            if( (flags & 0x0080) != 0 ) filenames.add( filename.replaceAll( "\\.[^/\\.]*$", ".pal" ) );
            if( (flags & 0x0004) != 0 ) filenames.add( filename.replaceAll( "\\.[^/\\.]*$", ".ips" ) );
        } else { // If no extension, put the tags at the end.
            if( (flags & 0x20000) != 0 ) filenames.add( filename + ".sta" );
            if( (flags & 0x0002) != 0 ) filenames.add( filename + ".cht" );
            if( (flags & 0x0001) != 0 ) filenames.add( filename + ".sav" );
            if( (flags & 0x0080) != 0 ) filenames.add( filename + ".pal" );
            if( (flags & 0x0004) != 0 ) filenames.add( filename + ".ips" );
        }

        // Each successful delete counts, so a name present in both folders adds 2.
        int count = 0;
        for( String item : filenames ) {
            if( cwd.getChild( item ).delete() ) count++;
            if( appdir.getChild( item ).delete() ) count++;
        }

        filenames.clear();
        if( (flags & 0x040000) != 0 ) { // Delete all freezes?
            // The file name is regex-escaped, so "Game.gba" becomes
            // "Game\.gba.*\.(frz|png)(\.\d+)?". That matches "Game.gba.frz", "Game.gba.frz.3" and
            // also the "Game.gba.png" preview.
            Pattern pattern = Pattern.compile( filename.replaceAll( "[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]", "\\\\$0" ) + ".*\\.(frz|png)(\\.\\d+)?" );
            count += cwd.deleteMatching( pattern );
            count += appdir.deleteMatching( pattern );
        }

        return count;
    }

    // List content of given folder.
    public List listFiles( final SAFFile folder ) {
        // A null folder yields an empty list, not an error.
        if( folder == null ) return new ArrayList();

        List folders = new ArrayList();
        List files = new ArrayList();

        FCFilter filter = new FCFilter();

        try {
            // Subfolders and files are collected separately, and dot files are dropped when
            // hideDotFiles is set. On failure it logs and shows a toast on the UI thread, and
            // whatever was listed so far is still returned.
            for( SAFFile file : folder.listFiltered( filter.getPattern(), true ) )
                if( file.isDirectory() )
                    folders.add( itemFor( file ) );
                else if (! hideDotFiles || ! file.getName().startsWith( "." ) )
                    files.add( itemFor( file ) );
        } catch (final Exception e) {
            Log.e( "emulib", "Failed listing '" + folder.getPath() + "': " + e.toString() );
            activity.runOnUiThread(
                new Runnable() { public void run() {
                    Toast.makeText( activity.getBaseContext(), "Android denied listing " +folder.getName(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        // Folders and files are sorted separately, then joined, so folders always come before
        // files.
        Collections.sort( folders, sortByDate ? newestFirst : nameComparator );
        Collections.sort( files, sortByDate ? newestFirst : nameComparator );
        folders.addAll( files );

        return folders;
    }

    // Returns path as is, resolved content URI, or null if unable to resolve.
    public String resolvePath( String path ) {
        String result = null;
        // Null or empty input gives null, plain paths come back unchanged, and content URIs go
        // through ensureFolderAccess(), giving null if access is not obtained.
        if( path != null && ! "".equals( path ) ) {
            if( ! path.startsWith( "content://" ) )
                return path;
            Uri uri = storage.ensureFolderAccess( Uri.parse( path ) );
            if( uri != null )
                result = uri.toString();
        }
        
        return result;
    }

    // Returns true if started emulator or unzipping.
    public boolean runFile( String path ) {
        Uri uri;
        String packageName;
        // Default launch class; the combined host replaces it with a per-type class below.
        String className = "com.dalbenor.emulib.MainActivity";
        if( path != null && ! "".equals( path ) ) {
            // The type is the first match in items. No match returns false, and a zip type hands
            // off to unzipToCache(), which returns before extraction finishes.
            TypeInfo tinfo = typeFor( path );

            // Not emulator assigned to filename?
            if( tinfo == null )
                return false;

            // Is this an archive file redirect to ZIP wrapper.
            if( tinfo.packageName.equals( "com.dalbenor.zip" ) ) {
                return unzipToCache( path );
            }
            
            uri = storage.getSafFileByPath( path ).getUri();
            // When the type belongs to another package, resolveInstalledPackage() picks which
            // installed variant to target.
            packageName = activity.getPackageName(); // Hosting package.
            // Pick emulator package by file type.
            if( ! tinfo.packageName.equals( packageName ) )
                packageName = emuLib.resolveInstalledPackage( tinfo.packageName );

            // Hosting package contains all emulators, pick emulator class by file type.
            if( packageName.equals( "com.dalbenor.emu" ) )
                className = tinfo.className;
        } else {
            // No file: the emulator is launched with an empty URI, and the combined host defaults
            // to one built-in class.
            uri = Uri.EMPTY;
            packageName = activity.getPackageName(); // Hosting package.
            if( packageName.equals( "com.dalbenor.emu" ) )
                className = "com.dalbenor.vgba.MainActivity";
        }
        
        Intent intent = new Intent( "android.intent.action.VIEW", uri ).setClassName( packageName, className );
        if( emuLib.getDexCrc() != (activity.getResources().getInteger( R.integer.a ) & 0xffffffffL) )
            activity.finish();

        try {
            // If starting fails, the store page for the target package is opened and false is
            // returned.
            activity.startActivityForResult( intent, 0 );
            Log.i( "emulib", "RUN-FILE: Intent = " + intent.toString() );
            return true;
        } catch( Exception e ) {
            emuLib.openStore( packageName, activity.getString( R.string.i0 ) );
            Log.e( "emulib", "RUN-FILE: Failed starting: " + e.toString() );
            return false;
        }
    }

    // Workhorse for recursive searchFiles().
    private List searchDirectory( Pattern pattern, Pattern contains, SAFFile folder, List files ) {
        // Checked at every folder, so an interrupt stops the recursion at the next directory it
        // enters.
        if( Thread.currentThread().isInterrupted() )
            return files;

        try {
            // Depth-first walk. A folder that throws is skipped silently along with its subtree,
            // and the other results are kept.
            for( SAFFile file : folder.listFiltered( pattern, true ) ) {
                if( file.isDirectory() )
                    searchDirectory( pattern, contains, file, files );
                else if( contains == null || contains.matcher( file.getName() ).matches() )
                    files.add( itemFor( file ) );
            }
        } catch( Exception e ) {}

        return files;
    }

    // Find files in all storage devices.
    public List searchFiles( String file, String contains ) {
        // file is treated as a regex fragment. Example: "(?i).*\.gba" becomes
        // "((?i).*\.gba)|(.*\.(?i)zip)", so zips are always included. An empty file passes a null
        // pattern to listFiltered().
        Pattern pattern = file != null && file.length() != 0 ?
                Pattern.compile( "(" + file + ")|(.*\\.(?i)zip)" ) : null;
        // contains is wrapped, not quoted, so "mario" becomes "(?i).*mario.*". It filters file
        // names only; folders are always walked.
        Pattern contained = contains != null && contains.length() != 0 ?
                Pattern.compile( "(?i).*" + contains + ".*" ) : null;
        ArrayList files = new ArrayList();

        // Every storage root is searched. An interrupt between roots returns null instead of
        // partial results.
        for( SAFFile folder : (ArrayList<SAFFile>) SAFFile.getStorageRoots( activity ) ) {
            Log.i( "emulib", "SearchFiles(): Searching '" + folder.getPath() + "'...");
            searchDirectory( pattern, contained, folder, files );
            if( Thread.currentThread().isInterrupted() ) // Aborted?
                return null;
        }

        // Results form one flat list, with no folder-first grouping.
        Collections.sort( files, sortByDate ? newestFirst : nameComparator );
        return files;
    }
    
    public void setFolderIcon( int folderIcon ) { this.folderIcon = folderIcon; }

    public void setFoldersLabel( String foldersLabel ) { this.foldersLabel = foldersLabel; }

    public void setHideDotFiles( boolean hide ) { this.hideDotFiles = hide; }

    public void setUpIcon( int upIcon ) { this.upIcon = upIcon; }

    // Show titles from file info instead of file names where available.
    public void setUseTitles( boolean useTitles ) { this.useTitles = useTitles; }

    /**
     * Takes effect at the next sort, and immediately for getSection() on existing rows.
     */
    public void setSortByDate( boolean sortByDate ) {
        this.sortByDate = sortByDate;
    }

    /**
     * Stops box art fetching while paused; cancelAll() only clears the pending queue.
     */
    public void pause() { if(downloader != null) {downloader.stop(); } }

    public void cancelAll() { if(downloader != null) {downloader.clearQueue(); } }

    private boolean unzipToCache( String path ) {
        // Unpacks the first playable entry of an archive into a gzip file and then runs it. The
        // method returns true once the copy thread is started, not when it succeeds.
        SAFFile zipFile = storage.getSafFileByPath( path );
        SAFFile cacheFile = null;

        try {
            // ZipFile needs a real filesystem path; if the URI cannot be mapped to one, the method
            // gives up.
            String realPath = emuLib.getFileFromUri( zipFile.toFileUri(), false );
            if (realPath == null) return false; // Failed to access file.            
            ZipFile zipArchive = new ZipFile( realPath );

            TypeInfo info = null;
            ZipEntry zipEntry = null;
            Enumeration content = zipArchive.entries();
            // Stops at the first non-directory entry whose type is not zip, so nested archives and
            // unknown files are skipped.
            while( content.hasMoreElements() ) {
                zipEntry = (ZipEntry)content.nextElement();
                info = zipEntry.isDirectory() ? null : typeFor( zipEntry.getName() );
                if( info != null && ! info.packageName.equals( "com.dalbenor.zip" ) )
                    break;
                info = null;
            }

            if( info == null ) { zipArchive.close(); return false; }

            // Example: entry "roms/Game.gba" inside "/sdcard/Pack.zip" becomes "Game.gba.gz"
            // beside the zip. That name still matches the type patterns through their optional
            // "\.gz".
            String filename = zipEntry.getName().replaceFirst( "^.*/", "" ) + ".gz";
            SAFFile besideZip = storage.getSafFileByPath( zipFile.getParentPath() ).getChild( filename );

            cacheFile = emuLib.getPreferredFile( besideZip.getPath() );
            // An existing extracted copy is reused and run directly; no extraction happens.
            if( cacheFile.exists() ) { zipArchive.close(); return runFile( cacheFile.getPath() ); }

            // Fall back to the app folder if not writable.
            OutputStream outputStream = cacheFile.openOutputStream();
            // When the location beside the zip cannot be written, the same name under the app's
            // file path is tried.
            if( outputStream == null ) {
                cacheFile = new SAFFile( activity, emuLib.getAppFilePath( cacheFile.getPath() ) );
                outputStream = cacheFile.openOutputStream();
            }

            if( outputStream == null ) {
                zipArchive.close();
                return false; // Error.
            }

            final InputStream in = zipArchive.getInputStream( zipEntry );
            final GZIPOutputStream gzipStream = new GZIPOutputStream( outputStream );
            final String cachePath = cacheFile.getPath();

            final byte[] buffer = new byte[16384];
            // The dialog is not cancelable and counts progress in kB of the entry's uncompressed
            // size.
            final ProgressDialog progressDialog = new ProgressDialog( activity );
            progressDialog.setCancelable( false );
            progressDialog.setMessage( activity.getString( R.string.H0 ).replaceAll( "XXX", cacheFile.getName() ) );
                progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                progressDialog.setProgress( 0 );
                progressDialog.setMax( (int)zipEntry.getSize() / 1024 );
            progressDialog.show();

            // what 0 advances progress, what 1 closes the dialog and runs the new file, and what 2
            // closes it and deletes the partial file. All messages are ignored once the activity
            // is finishing. new Handler() binds to the calling thread's looper, so this path must
            // run on a looper thread.
            final Handler uiHandler = new Handler() {
                @Override
                public void handleMessage( Message msg ) {
                    if (activity.isFinishing()) return;
                    switch( msg.what ) {
                        case 0: progressDialog.incrementProgressBy( msg.arg1 ); break;
                        case 1: progressDialog.dismiss(); runFile( (String)msg.obj ); break;
                        case 2: progressDialog.dismiss(); new File( (String)msg.obj ).delete(); break;
                    }
                }
            };

            // The copy runs off the calling thread and reports back only through uiHandler
            // messages.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        int count;
                        // Reads until read() returns -1 at the end of the entry, compressing each
                        // chunk and posting its size in kB.
                        while( (count = in.read( buffer )) > 0 ) {
                            gzipStream.write( buffer, 0, count );
                            uiHandler.sendMessage( uiHandler.obtainMessage( 0, count / 1024, 0 ) );
                        }
                        
                        in.close();
                        gzipStream.close();
                        uiHandler.sendMessage( uiHandler.obtainMessage( 1, cachePath ) );
                    } catch( Exception e ) {
                        uiHandler.sendMessage( uiHandler.obtainMessage( 2, cachePath ) );
                    } finally {
                        // Already closed after a full extraction; closed here after an error.
                        try { in.close(); } catch( Exception e ) {}
                        try { gzipStream.close(); } catch( Exception e ) {}
                        try { zipArchive.close(); } catch( Exception e ) {}
                    }
                }
            } ).start();

            return true;
        } catch( Exception e ) {
            Log.e( "emulib", "UNZIP: Failed unzipping: " + e.toString() );
            // A setup failure removes any cache file already chosen, so a half-made copy is not
            // reused later as an existing extract.
            if( cacheFile != null ) cacheFile.delete();
            return false; // Error.
        }
    }

    public void searchWithDialog( final String file, final String contains, final Handler callback ) {
        // Cancelable spinner whose cancel interrupts the search thread.
        final ProgressDialog progressDialog = new ProgressDialog( activity );
            progressDialog.setCancelable( true );
            progressDialog.setTitle( activity.getString( R.string.B0 ) );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.setMessage( activity.getString( R.string.q0 ) );

        final Thread searchFiles = new Thread() {
            @Override
            public void run() {
                // Runs on the worker thread and blocks for the whole search. A null result means
                // it was interrupted, so no message is sent; otherwise callback gets what 1 with
                // the list as obj.
                final List files = searchFiles( file, contains );
                if( ! activity.isFinishing() ) {
                    progressDialog.dismiss();
                    if( files != null )
                        callback.sendMessage( callback.obtainMessage( 1, files ) );
                }
            }
        };

        // The interrupt is seen at the next folder that searchDirectory() enters, so cancelling is
        // not instant.
        progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                searchFiles.interrupt();
            }
        } );

        progressDialog.show();
        searchFiles.start();
    }

    public boolean setItemChecked( List items, int resId, boolean check ) {
        // Only the first row with that id is updated; the return value tells whether any row
        // matched.
        for( Object obj : items )
            if( ((FCItem)obj).getItemId() == resId ) {
                ((FCItem)obj).setChecked( check );
                return true;
            }

        return false;
    }

    public Uri resultUri( int requestCode, int resultCode, Intent data ) {
        return storage.completeFolderRequest( requestCode, resultCode, data );
    }

    public SAFFile fileFromUri( Uri uri ) {
        return storage.getSafFile( uri );
    }

    public SAFFile fileAt( String path ) {
        return storage.getSafFileByPath( path );
    }

    public TypeInfo typeFor( String path ) {
        // First match wins, so list order decides types that share an extension.
        for( Object obj : items ) {
            TypeInfo info = (TypeInfo)obj;
            if( info.matches( path ) ) 
                return info;
        }
        return null;
    }

    public FCItem noFileItem() {
        // Pathless placeholder row, which init() puts in state 1 so it never looks for previews.
        return new FCItem( "NO FILE", activity.getString( R.string.y0 ), null, emuLib.getIconResId() );
    }

    public FCItem cacheItem( FileMetadata entry ) { return new FCItem( entry ); }

    /**
     * useTitles is read when the row is built, so changing it later doesn't rename existing rows.
     */
    public FCItem itemFor( SAFFile file ) { return new FCItem( file, useTitles ); }
    
    public FCItem itemForPath( String path ) { return new FCItem( storage.getSafFileByPath( path ), useTitles ); }

    public List menuItems( int resId ) {
        List items = new ArrayList();

        // The popup menu only serves to inflate the resource into a Menu; it is never shown.
        PopupMenu popupMenu = new PopupMenu( activity, null );
        Menu menu = popupMenu.getMenu();
        activity.getMenuInflater().inflate( resId, menu );

        for( int i = 0; i < menu.size(); i++ ) {
            MenuItem popupItem = menu.getItem( i );
            // Hidden items are left out. From API 26 the tooltip, when set, becomes the row's info
            // line.
            if( ! popupItem.isVisible() ) continue;

            String title = popupItem.getTitle().toString();
            String info = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && popupItem.getTooltipText() != null ?
                          popupItem.getTooltipText().toString() : null;
            FCItem item = new FCItem( title, info, null, popupItem.getIcon() );

            item.setCheckable( popupItem.isCheckable() );
            item.setChecked( popupItem.isChecked() );
            item.setItemId( popupItem.getItemId() );

            items.add( item );
        }

        return items;
    }

    public FCItem parentItem( String path ) {
        // The ".." row carries the given path itself, not its parent; empty or null input gives no
        // row.
        if (path == null || path.equals("")) return null;
        return new FCItem( "..", activity.getString( R.string.n0 ), path, upIcon );
    }

    public List rootItems() {
        List cwdItems = new ArrayList();
        FCItem cwdItem = null;

        // From Android 10, each storage volume's initial document-tree URI becomes a root. Its
        // label depends on whether that tree can already be read.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {
            for( StorageVolume volume : ((StorageManager)activity.getSystemService( Context.STORAGE_SERVICE ))
                .getStorageVolumes() ) {
                Intent intent = volume.createOpenDocumentTreeIntent();
                Uri uri = intent.getParcelableExtra( "android.provider.extra.INITIAL_URI" );
                if( uri != null ) {
                    SAFFile tree = storage.getSafFile( uri );
                    cwdItems.add( new FCItem( volume.getDescription( activity ),
                        tree.canRead() ? "Volume" : "Click to grant access!",
                        uri.toString(), folderIcon ) );
                }
            }
        } else {
            // Before Android 10, volume roots come from the app's external files dirs with
            // "/Android/..." stripped. Example: "/storage/emulated/0/Android/data/x/files" becomes
            // "/storage/emulated/0". Only writable directories are kept, and each is shown by its
            // full path.
            File[] dirs = activity.getExternalFilesDirs( null );
            if( dirs != null )
                for( File file : dirs ) {
                    if( file != null ) {
                        String path = file.getAbsolutePath().replaceAll( "\\/Android\\/.*", "" );
                        SAFFile f1 = storage.getSafFileByPath( path );
                        if( f1.isDirectory() && f1.canWrite() ) {
                            cwdItem = new FCItem( f1, false ); cwdItem.name = path; cwdItems.add( cwdItem );
                        }
                    }
                }
        }

        // The app directory is appended last, labelled Home, when it exists and is writable.
        String appDir = emuLib.getAppDirectory();
        SAFFile folder = appDir != null ? storage.getSafFileByPath( appDir ) : null;
        if( folder != null && folder.isDirectory() && folder.canWrite() ) {
            cwdItem = new FCItem( folder, false ); cwdItem.name = appDir; cwdItem.info = "Home";
            cwdItems.add( cwdItem );
        }
        return cwdItems;
    }

    public List itemsForPath( String path ) {
        // Empty, unreadable or non-folder paths fall back to the storage roots.
        if( path == null || "".equals( path )) return rootItems();

        SAFFile file = storage.getSafFileByPath( path );
        if( ! file.canRead() || ! file.isDirectory() )
            return rootItems(); // Invalid.

        // For a valid folder only the ".." row is returned; the folder's contents are not included
        // here.
        ArrayList cwd = new ArrayList();
        FCItem parentItem = parentItem( path );
        if( parentItem == null ) return rootItems();
        cwd.add( parentItem );

        return cwd;
    }
}
