package com.tallezo.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * <p>The <code>ResourceLoader</code>class contains an assortment of method which 
 * use ClassLoader methods in order to facilitate the location of Resources.
 * In this case, resources are defined to include any file contained inside
 * a JAR file including (but not limited to) images, Properities files and 
 * specialized binary formats. Via ResourceLoader routines it is possible to
 * get these resources as a an InputStream, an Image, a Font object or a DOM object.</p>
 * <p> This class has been created  in order to reduce codeduplication and to centralize the 
 * following concerns:
 * <ul> 
 * <li>Resource loading, including relative location and creation/conversion of the
 * appropriate return type.</li>
 * <li> Exeption processing to determine the non-fatal errors.</li>
 * <li>Specialized management of immative object behaviors such as Fonts</li>
 * </ul></p>
 */
public class ResourceLoader {

  /**
   * A private String which contains the alternate temp directory for TrueType Font loading.
   */
  private static final String ALTERNATE_WINDOWS_TEMP_DIR = "C:\\WINDOWS\\TEMP";
  
  /**
   * Returns the named <code>InputStream</code>. If the resource cannot be found then  <code>null</code>
   * is returned. 
   * @param resourceName - the name of the resource 
   * @return = an InputStream which is used to read the Resource or 
   * <code> null </code> if the resource cannot be located.
   */
  public static InputStream getResourceAsStream(String resourceName) 
  {
      // slashifyName makes the name absolute, so it resolves from the classpath root instead of
      // relative to this class's package. For example, "images/a.gif" is looked up as
      // "/images/a.gif".
      return ResourceLoader.class.getResourceAsStream( slashifyName( resourceName ));
  }
  

  /** 
   * Returns the named <code>Image</code> or <code>null</code> if the resource cannot be found.
   * @param resourceName  - the name of the resource
   * @return  the Image or <code>null</code> if the resource cannot be loaded.
   */
  
  public static Image getResourceAsImage(String resourceName) {
     Image result = null;
     URL url = ResourceLoader.class.getResource(slashifyName(resourceName));
     if (url != null) {
        // Toolkit images load lazily, so a non-null result only means the URL was found, not that
        // the image decodes.
        result = Toolkit.getDefaultToolkit().createImage(url);

     } 
     
     return result;
  }
  

  /**
   * Returns the named <code>URL</code> or <code>null</code> if the resource cannot be found.
   * @param resourceName  - the name of the resource
   * @return URL or null if the resource cannot be loaded.
   */
  public static URL getResourceAsURL(String resourceName) {
      
      return ResourceLoader.class.getResource(slashifyName(resourceName));
  }

  /**
   * Access the name resource as stream converted into a Source object which can be directly loaded
   * via Transformers and SAX XMLReader objects. Generally, this is used to form a source bundle for 
   * a transformer recipe.
   *
   * @param resourceName the name of the resource to be loaded.
   *
   * @return a StreamSource object referencing the named resource or null if the resouce cannot be found.
   */
  public static StreamSource getResourceAsStreamSource(String resourceName) {
      
      StreamSource res = null;
      InputStream is = ResourceLoader.class.getResourceAsStream(slashifyName(resourceName));
      if(is != null){
         // The StreamSource keeps the open stream, and whoever consumes the source must close it.
         res = new StreamSource(is); 
      }
     return  res;   
  }
  
    /** 
     * Resolves the named resource and returns it as a DOM structure. Unlike the other
     * with a similar purpose there is no simplified check mode. Any problems accessing 
     * or converting the resource are thrown as a generic Exception.
     * 
     * @param resourceName The  name of the resource to be loaded.
     * 
     * @return A DOM representation of the named resource.
     * 
     * @throws Exception - if the resource cannot be accessed.
     */
  public static Document  getResourceAsDOMValidated(String resourceName) throws Exception{ 
        Document domResult = null;
      
        // Slashifying again has no effect, because the name already starts with "/".
        InputStream is = getResourceAsStream(slashifyName(resourceName));
        if (is != null) 
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            InputSource isrc = new InputSource(is);
            // Factory settings only apply to builders created afterwards, so this must come before
            // newDocumentBuilder. Comment nodes are left out of the returned DOM.
            dbf.setIgnoringComments(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            domResult = db.parse(isrc);
        } else 
        {
        // Unlike the other getters, a missing resource throws here. getResourceAsDOM relies on
        // this to turn both missing and unparsable resources into null.
        throw new FileNotFoundException("Could not open " + resourceName);
        }
        
        return domResult;
   
  }
  

  /**
   * Public method that retrieves a named resource and returns it as a DOM object. The
   * actual DOM loading is done by getResourceAsDOMValidated; any exception it throws
   * results in <code>null</code>.
   *
   * @param resourceName - a string containing the relative path of the resource 
   *
   * @return  document object model of the resource file for DOM parsing or <code>null</code>
   * if the resource cannot be accessed.
   */
  public static Document getResourceAsDOM(String resourceName) 
  {
      Document domResult = null; 
      try 
      {
          // Any Exception, including parser configuration and I/O errors, becomes null. Errors
          // still propagate.
          domResult = getResourceAsDOMValidated(resourceName);
      } catch (Exception ie ) 
      {
          // missing or unparsable resource: return null
      }
  
      return domResult;
      
  }

  

  /**
   * Load the named resource as a Font. The way Java Fonts work, the point size is tied
   * to the actual loaded Font, so this returns the unaltered object from the resource file. 
   *
   * @param resourceName the name (or path) of the TrueType Font file to be loaded
   *
   * @return a Font object linked with the named resource
   */
  public synchronized static Font getResourceAsFont(String resourceName) 
                                    throws IOException, java.awt.FontFormatException,
                                    IllegalArgumentException {

            // The method is synchronized because it temporarily changes the JVM-wide
            // java.io.tmpdir property. The lock only keeps calls to this method from overlapping.
            InputStream is = getResourceAsStream(resourceName);
      
            // Windows dislikes creating the temporary font file in a temp
            // directory whose path contains CJK characters. In that case the
            // temp directory is switched to ALTERNATE_WINDOWS_TEMP_DIR while
            // the font is created, if that directory is writable.
            String tempDir = null;
            if (RuntimePlatform.isWindows()) {
                String td = java.lang.System.getProperty("java.io.tmpdir"); 
                // The test fires for any character above 255, not only CJK. For example, a Greek
                // or Cyrillic folder name triggers the switch as well.
                if (couldContainCJKText(td)) {
                    File testTempFileDir = new File(ALTERNATE_WINDOWS_TEMP_DIR);
                    // The property is switched only when the alternate directory is writable;
                    // otherwise the original temp directory stays in use.
                    if (testTempFileDir.canWrite()) {
                        // A non-null tempDir is the marker that tells the finally block to restore
                        // the old value.
                        tempDir = td;
                        // will switch back in the finally clause
                        java.lang.System.setProperty("java.io.tmpdir", ALTERNATE_WINDOWS_TEMP_DIR);
                    }
                }
            }
            Font toReturn = null;
            try {
                // createFont may copy the font data to a temporary file under java.io.tmpdir,
                // which is why the property must hold the alternate directory during this call.
                // The property is restored even if this throws.
                toReturn = Font.createFont( Font.TRUETYPE_FONT, is );
            }
            finally {
                if (tempDir!=null) {
                    // put back the required temp dir
                    java.lang.System.setProperty("java.io.tmpdir", tempDir);
                }
                if (is != null) {
                    is.close();
                }
            }
            return toReturn;
  }
  
  /**
   * Returns true when any char code is above 255, that is, outside Latin-1. An empty string gives
   * false. For example, "C:\Temp" gives false.
   */
  private static boolean couldContainCJKText(String s) {
      boolean b = false;
      for (int i=0; i<s.length(); i++) {
          if ((int)s.charAt(i)>255) {
              b = true;
              break;
          }
      }
      return b;
  }
  
  /**
   * Resolve the named Java Font and return a new Font object which is set to the
   * specified font size. This is a direct path from name, to stream to Font access which can 
   * throw various exceptions if problems are met during loading.
   *
   * @param resourceName the name (or path) of the TrueType Font file to be loaded
   * @param pointSize the size of the Font which is loaded.
   *
   * @return a Font object loaded from the named resource with the specified size
   */
  
  public static Font getResourceAsFont(String resourceName, float pointSize ) 
                                    throws IOException, java.awt.FontFormatException,
                                    IllegalArgumentException {

            // A font created from a stream has size 1 and PLAIN style, so deriveFont is what
            // applies the requested size. For example, passing 12f turns the 1pt font into a 12pt
            // one.
            Font toReturn = getResourceAsFont(resourceName);
            toReturn = toReturn.deriveFont( pointSize );
            
            return toReturn;
  }


  /**
   * Resolve the named Java Font and return a new Font object which is set to the
   * specified font Style and font size. This is a direct path from name, to stream to Font access 
   * which can throw various exceptions if problems are met during loading.
   *
   * @param resourceName the name (or path) of the TrueType Font file to be loaded
   * @param style the rerndering style of the Font as specified by the Font class constants
   * @param pointSize the size of the Font.
   *
   * @return a Font object loaded from the resource with the specified Style and size
   */
  public static Font getResourceAsFont(String resourceName, int style, float pointSize ) 
                                    throws IOException, java.awt.FontFormatException,
                                    IllegalArgumentException {

            Font toReturn = getResourceAsFont(resourceName);
            // The style is a Font constant or the bitwise OR of BOLD and ITALIC, applied together
            // with the size.
            toReturn = toReturn.deriveFont( style, pointSize );
            
            return toReturn;
  }

  /**
    * Given a package name, scan the classpath (jar files and directories) for all
    * classes in the package and load them.
    *
    *@param packagename -- the full qualified package's name.
    * 
    *@return - array of the loaded classes or null if none were found or the
    * package is unknown.
    *
    */
  static public Class[] getClasses(String packagename) {
        
        // The result is null, never an empty array, when the name is null, the package is unknown,
        // or no class loads.
        Class [] classesInPackage = null;
        LinkedList classes = new LinkedList();
        
        if (packagename == null)
            return classesInPackage;
            
        // getPackage only knows packages that already have a class defined through the calling
        // class loader. A package none of whose classes has been loaded yet yields null.
        if (Package.getPackage(packagename) == null)
            return classesInPackage;
            
        String classpath=System.getProperty("java.class.path");
        // Only java.class.path is scanned. An entry ending in ".jar" is read as a jar, and every
        // other entry is treated as a directory root.
        StringTokenizer tok = new StringTokenizer(classpath,System.getProperty("path.separator"));
        String entryTest = packagename.replace('.', '/');
        
        while (tok.hasMoreTokens()) {
            String jar = tok.nextToken();
  
            if (jar.endsWith(".jar")) {
            JarFile jarfile = null;
            try {                
                    jarfile = new JarFile(new File(jar));
                    Enumeration entries = jarfile.entries();
                    while (entries.hasMoreElements()) {
                          JarEntry entry = (JarEntry) entries.nextElement();
                          // This is a prefix match on the entry path, so subpackages and packages
                          // sharing the prefix are included too. For example, "com/a" also matches
                          // "com/a/b/X.class" and "com/ab/X.class".
                          if (entry.getName().startsWith(entryTest) &&
                                                    entry.getName().endsWith(".class")) {
                                try
                                {
                                    // Dropping the 6 characters of ".class" and replacing slashes
                                    // gives the class name, so "com/a/X.class" becomes "com.a.X".
                                    // Nested classes such as "X$1" are loaded as well. Any class
                                    // that fails to load or initialize is skipped.
                                    Class classobj = Class.forName(entry.getName().replace('/','.').substring(0,entry.getName().length()-6));
                                    classes.add(classobj);
                                }
                                catch (Throwable e) { }
                          }
                    }
              } catch(Exception e) {            
              } finally {
                  if (jarfile != null) {
                      try {
                          jarfile.close();
                      } catch (IOException e) {
                      }
                  }
              }
            
            }
            else {

                try {

                    String fileSeparator=System.getProperty("file.separator");
                    char separator=fileSeparator.charAt(0);
                    // The directory branch lists only the package directory itself and does not
                    // descend into subpackages, unlike the jar branch.
                    String packageNameAsPath = packagename.replace('.', separator);
                    String packageDirName = jar+fileSeparator+packageNameAsPath;
                    
                    File packageDir = new File(packageDirName);
                    // Does it exist and is it a directory?
                    if (packageDir.exists() && packageDir.isDirectory()) {
                       //Collect all of the class files
                       File[] classFiles = packageDir.listFiles();
                       // If listFiles returns null, the resulting exception is caught below and
                       // only this classpath entry is skipped.
                       for (int i=0; i<classFiles.length; i++) {
                            File classFile = classFiles[i];
                          String fileName = classFile.getName();
                          // Any file name containing ".class" after its first character counts,
                          // and the text before it becomes the simple class name.
                          int dotclassIndex = fileName.indexOf(".class");
                          if (dotclassIndex>0) { // The name should never begin
                                                   // with .class
                                String className = packagename + "."  + fileName.substring(0,dotclassIndex);
                                // Load the class
                                try
                                {
                                    Class classobj = Class.forName(className);
                                    classes.add(classobj);
                                }
                                catch (Throwable e) { }
                          }
                       }
                    }
                } catch(Exception ignore) {
                }
            }
        }
        
        // Results are not de-duplicated, so a class found in two classpath entries appears twice.
        if (classes.size() > 0) {
          classesInPackage = new Class[classes.size()];
          for (int i=0; i<classes.size(); i++) {
                classesInPackage[i] = (Class)classes.get(i);
          }
        }
        return classesInPackage;
  }  

  // Returns the classes of the package whose direct superclass or one of whose
  // directly implemented interfaces is the given class.
  static public Class[] getClasses(String packagename, Class implemented) {
       
       // A class matches only when its direct superclass or one of its directly declared
       // interfaces equals the given class. Inherited interfaces and deeper superclasses are not
       // checked. The result is null when the package yields null or implemented is null, and an
       // empty array when nothing matches.
       Class[] classesToReturn = null;
       Class[] classesReturned = getClasses(packagename);
       
       if ((classesReturned != null) && (classesReturned.length > 0) && (implemented != null)) {
           LinkedList classes = new LinkedList();
           for (int i=0; i<classesReturned.length; i++) {
               try {
                   if (classesReturned[i].getSuperclass() != null
                           && classesReturned[i].getSuperclass().equals(implemented)) {
                        classes.add(classesReturned[i]);
                   } else {
                       Class [] interfaces = classesReturned[i].getInterfaces();
                       if (interfaces != null) {
                            for (int k=0; k<interfaces.length; k++) {
                                if (interfaces[k].equals(implemented)) {
                                    classes.add(classesReturned[i]);
                                    break;
                                }
                            }
                       } 
                   } 
               } catch (Exception e) {
               }
           }

           classesToReturn = new Class[classes.size()];
               
           for (int i=0; i<classes.size(); i++) {
               classesToReturn[i] = (Class)classes.get(i);
           }
           
       } else if ((classesReturned != null) && (classesReturned.length == 0)) {
           classesToReturn = new Class[0];
       }
   
       return classesToReturn;
  }
  
  private static String slashifyName(String packagestr) 
  {
      // Names that already start with "/" are returned unchanged. A null name throws
      // NullPointerException.
      return packagestr.startsWith("/") ? packagestr : "/" + packagestr;
  }  
}
