/*
 * Builds reproducible lists of fake file item keys for tests. A single shared Random drives every
 * choice and is reseeded with a fixed value at the start of each list build, so the same arguments
 * give the same list. Each key is made by formatting a file-list line and passing it to the
 * FlashAir key parser, so the parser's rules apply. The shorter methods fix the extension set and
 * delegate to the full generator.
 */
package jp.co.selletor.android.FlashAir.utility;

import java.util.ArrayList;
import java.util.Random;

/**
 * Test utility.
 */
public class FSTestUtility {
    public final static String[] jpegExtensions = { "jpg", "jpeg", };
    public final static String[] imageExtensions = { "jpg", "jpeg", "png", "bmp", "gif", };
    public final static String[] videoExtensions = { "mov", "avi", "mpg", "mpeg", "mp4", };
    public final static String[] audioExtensions = { "mp3", "aac", "wav", "aiff", };
    public final static String[] documentExtensions = { "txt", "csv", "htm", "html", "pdf", "xml", "doc", "docx", "ppt", "pptx", "xls", "xlsx", };
    public final static String[] otherExtensions = { "dat", "bin", "zip", };
    public final static String[] imageVideoExtensions = { "jpg", "jpeg", "png", "bmp", "gif", "mov", "avi", "mpg", "mpeg", "mp4", };
    public final static String[] allExtensions = { "jpg", "jpeg", "png", "bmp", "gif", "mp3", "aac", "wav", "aiff", "mov", "avi", "mpg", "mpeg", "mp4", "txt", "csv", "htm", "html", "pdf", "xml", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "dat", "bin", "zip", };
    
    private static final String _template = "foobarhogefugaonetwothreefourfivesixseveneightnineten";
    private static Random _randGen = new Random();
    
    public enum ExtensionMix {
        EXT_RANDOM,
        EXT_PER_DIRECTORY,
    }
    
    static {
        // generateDummyItemKeys reseeds again when it starts, so this seed only fixes the names
        // that generateDummyName returns before any list is built.
        _randGen.setSeed(123456789L);
    }
    
    /**
     * Generates a valid dummy file list.
     */
    public static ArrayList<FSItemKey> generateDummyItemKeys(int numFilesPerDirectory, // if value <= 0, the count per directory is random in 0 to -numFilesPerDirectory-1
                           int numDirectories,
                           int directoryDepth,
                           ExtensionMix extentionMix,
                           String[] extensions){
        _randGen.setSeed(123456789L);
        ArrayList<FSItemKey> array = new ArrayList<FSItemKey>();
        // The starting date value is drawn from 0 to 14999 and then used as the packed date field
        // of every file until it changes below.
        int curDate = _randGen.nextInt(15000);
        
        for (int i=0; i<numDirectories; ++i) {
            int nfpd;
            if (numFilesPerDirectory > 0) {
                nfpd = numFilesPerDirectory;
            } else {
                // A non-positive count picks 0 to -numFilesPerDirectory-1 files for each
                // directory, so -5 gives 0 to 4. A count of exactly 0 passes 0 to nextInt, which
                // throws IllegalArgumentException.
                nfpd = _randGen.nextInt(-numFilesPerDirectory);
            }
            // Names are drawn at random, so two directories can share a name and their files then
            // share the same parent path.
            String dirName = generateDummyName(1, 20);
            
            for (int j=0; j<nfpd; ++j) {
                String fileName = generateDummyName(1, 20);
                // An empty extensions array makes nextInt(0) throw.
                String ext = extensions[_randGen.nextInt(extensions.length)];
                // The first draw gives 0 to 2097150 and the second gives 0 to 2097149, so with the
                // added 1 the size falls between 1 and 4194300.
                long size = _randGen.nextInt(2097151) + _randGen.nextInt(2097150) + 1L;
                // The data line starts with the directory, so the parser removes that prefix and
                // leaves ",name.ext,size,32,date,time". It takes the name from the second field
                // and the other values from the last four. The value 32 sets the archive bit that
                // isArchive tests.
                FSItemKey itemKey = FSItemKey.createFlashAirItemKey("B86B23583750", "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF",
                    String.format("/%s", dirName),
                    String.format("/%s,%s.%s,%d,32,%d,%d",
                        dirName,    // parent 
                        fileName,   // file name
                        ext,        // ext
                        size,       // file size
                        curDate,    // date 
                        _randGen.nextInt(32767)));    // time
                array.add(itemKey);
                // Half the time the date moves forward by 0 to 4. If it goes past 32767, it
                // restarts at a new random value from 0 to 14999.
                if (_randGen.nextBoolean()) {
                    // Change date
                    curDate = curDate + _randGen.nextInt(5);
                    if (curDate > 32767) {
                        curDate = _randGen.nextInt(15000);
                    }
                }
            }
        }
        return array;
    }

    public static ArrayList<FSItemKey> generateDummyItemKeys(int numFilesPerDirectory,
            int numDirectories,
            String[] extensions){
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, 2, ExtensionMix.EXT_RANDOM, extensions);
    }

    public static ArrayList<FSItemKey> generateDummyJpegKeys(int numFilesPerDirectory,
        int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, jpegExtensions);
    }
    
    public static ArrayList<FSItemKey> generateDummyImageKeys(int numFilesPerDirectory,
            int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, imageExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyVideoKeys(int numFilesPerDirectory,
            int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, videoExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyImageVideoKeys(int numFilesPerDirectory,
    int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, imageVideoExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyAudioKeys(int numFilesPerDirectory,
            int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, audioExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyDocumentKeys(int numFilesPerDirectory,
            int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, documentExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyOtherKeys(int numFilesPerDirectory,
        int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, otherExtensions);
    }

    public static ArrayList<FSItemKey> generateDummyAllKeys(int numFilesPerDirectory,
    int numDirectories) {
        return generateDummyItemKeys(numFilesPerDirectory, numDirectories, allExtensions);
    }

    /**
     * Generates a dummy name.
     * @param minLength   the minimum char length
     * @param maxLength   the maximum char length
     * @return            a dummy name
     */
    public static String generateDummyName(int minLength, int maxLength) {
        // The length ranges from minLength to maxLength-1, so (1, 20) gives 1 to 19. maxLength
        // must be greater than minLength, or nextInt throws.
        int len = _randGen.nextInt(maxLength - minLength) + minLength;
        while (true) {
            // The template has 53 characters, so the start position leaves room for len
            // characters. The substring always has exactly len characters, so the check below is
            // met on the first pass.
            int pos = _randGen.nextInt(_template.length() - len);
            String s = _template.substring(pos, pos+len);
            if (s.length() >= minLength && s.length() <= maxLength) {
                return s;
            }
        }
    }

    
}
