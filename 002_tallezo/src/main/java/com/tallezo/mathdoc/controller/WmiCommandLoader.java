package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This class generates a java file that registers and retrievies commands for a specific command
 * location
 * 
 */
public class WmiCommandLoader extends Task {

    /**
     * The key listing the command names
     */
    private static final String COMMAND_NAMES_KEY = "names";
    /**
     * The key holding custom java loading code
     */
    private static final String COMMAND_LOADING_CUSTOM = "customloading";
    /**
     * The suffix on the menu items that indicates custom loading
     */
    private static final String MENU_LOADING_CUSTOM = ".menu.custom";

    private static final String separator = System.getProperty("line.separator");

    // the max number of character that is considered a low ascii character
    private final static int LOW_ASCII = 127;

    private static int menuCounter = 0;

    private static int itemCounter = 0;

    private String source;

    private String basedir;

    private String proxy;

    private String target;

    private String className;

    private File targetFile;

    private FileWriter writer;

    /**
     * Entry point for the command generation
     */
    public void execute() throws BuildException {
        System.setProperty("java.awt.headless", "true");
        try {
            String[] platforms = (String[])null;
            if (RuntimePlatform.isWindows()) {
                platforms = new String[] { "Win", "Mac", "Unix" };
            }
            else if (RuntimePlatform.isMac()) {
                platforms = new String[] { "Mac", "Win", "Unix" };
            }
            else {
                platforms = new String[] { "Unix", "Win", "Mac" };
            }
            for (int i = 0; i < platforms.length; i++) {
                RuntimePlatform.setOS(platforms[i]);
                WmiResourcePackage.setPlatformSuffix();
                exportAllLocalizations(platforms[i]);
            }
        }
        catch (IOException ex) {
            throw new BuildException(ex);
        }
    }

    private void exportAllLocalizations(String platform) throws IOException {
        for (Iterator it = RuntimeLocale.getSupportedLocaleIterator(); it.hasNext();) {
            Locale locale = (Locale)it.next();
            RuntimeLocale.setDisplayLocale(locale);
            export(platform + "_" + locale.toString());
        }
    }

    private void export(String classSuffix) throws IOException {
        int classNameIndex = target.lastIndexOf("/");
        if (classNameIndex >= 0) {
            className = target.substring(classNameIndex + 1) + classSuffix;
        }
        else {
            throw new IOException("Invalid target");
        }

        targetFile = new File(target + classSuffix + ".java");
        boolean doMake = false;
        if (!targetFile.exists()) {
            doMake = true;
        }
        else {
            doMake = checkFiles(source);
            if (proxy != null) {
                doMake |= checkFiles(proxy);
            }
        }

        if (doMake) {
            File sourceFile = new File(source);
            String baseName = sourceFile.getName();
            int index = baseName.indexOf('.');
            if (index >= 0) {
                baseName = baseName.substring(0, index);
            }
            registerCommands();
        }
    }

    /**
     * Check whether the source files are newer than the target under the given base name
     * 
     * @param base
     * @return
     */
    public boolean checkFiles(String base) {
        boolean doMake = false;
        File sourceFile = new File(basedir + "/" + base + ".properties");
        File localizedEnFile = new File(basedir + "/" + base + "_localized_en.properties");
        File localizedJaFile = new File(basedir + "/" + base + "_localized_ja.properties");
        if (sourceFile.lastModified() > targetFile.lastModified()) {
            doMake = true;
        }
        else if (localizedEnFile.lastModified() > targetFile.lastModified()) {
            doMake = true;
        }
        else if (localizedJaFile != null && localizedJaFile.lastModified() > targetFile.lastModified()) {
            doMake = true;
        }
        return doMake;
    }

    /**
     * Set the source attribute of the command builder
     * 
     * @param theSource
     *            A String describing the path to the source
     */
    public void setSource(String theSource) {
        this.source = theSource;
    }

    /**
     * Set the base directory for the command loading
     * 
     * @param theBaseDir
     *            A String describing the path to the base directory
     */
    public void setBaseDir(String theBaseDir) {
        this.basedir = theBaseDir;
    }

    /**
     * Set the proxy for the command loading
     * 
     * @param theProxy
     *            A String describing the path to the proxy properties file
     */
    public void setProxy(String theProxy) {
        this.proxy = theProxy;
    }

    /**
     * Set the target of the command generation
     * 
     * @param theTarget
     *            A String describing the path to the target java file ( without ".java" )
     */
    public void setTarget(String theTarget) {
        this.target = theTarget;
    }

    /**
     * method to support Ant.
     * 
     * @param theClassName
     */
    public void setClassname(String theClassName) {
        this.className = theClassName;
    }

    /**
     * This method is used to register all the commands associated with the resource bundle passed in
     * via the Ant Task
     */
    public void registerCommands() {
        try {
            WmiResourcePackage bundle = WmiResourcePackage.getResourcePackage(source);
            WmiResourcePackage proxyBundle = (proxy != null) ? WmiResourcePackage.getResourcePackage(proxy) : null;

            String key = null;
            int keyIndex = source.lastIndexOf('/');
            if (keyIndex >= 0) {
                key = source.substring(keyIndex + 1);
            }

            String packageName = bundle.getStringForKey("package");
            String classNames = bundle.getStringForKey("classes");
            String commandNames = bundle.getStringForKey(COMMAND_NAMES_KEY);
            String menuitems = (key != null) ? bundle.getStringForKey(key + ".menu") : null;

            writePreamble();

            Map completedCommands = new HashMap();

            // First, load the class files associated with this resource
            if (classNames != null) {
                String[] classes = classNames.split("  *");
                for (int i = 0; i < classes.length; i++) {
                    String[] pair = classes[i].split(":");
                    assert (pair.length == 2 || pair.length == 1);
                    String className = pair[0];
                    WmiCommand c = writeCommandLoader(packageName, className);
                    if (c != null) {

                        String commandName = c.getName();

                        String proxyName = getResource(bundle, commandName, ".proxy");
                        setIndent("        ");
                        if (proxyName == null) {
                            writeSetResources(bundle, proxyBundle, commandName);
                        }
                        else {
                            writeSetResources(proxyBundle, proxyBundle, proxyName);
                        }
                        writeln("WmiCommand.registerCommand( command );");
                        completedCommands.put(commandName, c);
                        setIndent("");
                    }
                }
            }

            // The menu builder is created after the command classes have been loaded
            MenuBuilder builder = null;
            if (menuitems != null) {
                builder = new MenuBuilder(key, bundle, proxyBundle);
            }

            // Then, load the maple commands that were not already loaded as classes
            if (commandNames != null) {
                String customloading = bundle.getStringForKey(COMMAND_LOADING_CUSTOM);
                if (customloading != null && !customloading.equals(COMMAND_LOADING_CUSTOM)) {
                    writeln("// java code imported from the properties file:");
                    writeln(customloading);
                }
                String[] commandNameArray = commandNames.split("  *");
                for (int i = 0; i < commandNameArray.length; i++) {
                    String commandName = commandNameArray[i];

                    if (!completedCommands.containsKey(commandName)) {
                        String proxyName = getResource(bundle, commandName, ".proxy");
                        if (proxyName == null) {
                            writeResourceLoader(bundle, proxyBundle, commandName);
                        }
                        else {
                            writeResourceLoader(proxyBundle, proxyBundle, proxyName);
                        }
                    }
                }
                flushCommandLoader(true);
            }
            else {
                flushCommandLoader(false);
            }

            // Then, write out the menus, if they exist
            if (menuitems != null) {
                writeMenuPreamble(builder.menuID);
                builder.write();
                flushMenu();
            }

            flush();
        }
        catch (Exception e) {
            e.printStackTrace();
            throw new BuildException(e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException e) {
                    // nothing more can be done here
                }
            }
        }
    }

    private String indent = "";

    private void setIndent(String s) {
        indent = s;
    }

    private void writeln(String line) throws IOException {
        writer.write(indent);
        writer.write(line);
        writer.write(separator);
    }

    private void writeLines(String[] lines) throws IOException {
        for (int i = 0; i < lines.length; i++) {
            writeln(lines[i]);
        }
    }

    private void writePreamble() throws IOException {
        this.writer = new FileWriter(targetFile);
        writeLines(new String[] { "// This is an autogenerated file -- Please do not edit directly.", "", //$NON-NLS-1$ //$NON-NLS-2$
                "", //$NON-NLS-1$
                "package com.tallezo.wksload;", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "import java.util.HashMap;", //$NON-NLS-1$
                "import java.util.Iterator;", //$NON-NLS-1$
                "import javax.swing.KeyStroke;", //$NON-NLS-1$
                "import javax.swing.JMenu;", //$NON-NLS-1$
                "import javax.swing.JMenuItem;", //$NON-NLS-1$
                "import javax.swing.event.MenuListener;", //$NON-NLS-1$
                "import javax.swing.event.MenuEvent;", //$NON-NLS-1$
                "import com.tallezo.client.BuildConstants;", //$NON-NLS-1$
                "import com.tallezo.mathdoc.controller.WmiCommand;", //$NON-NLS-1$
                "import com.tallezo.mathdoc.controller.WmiCommandProxy;", //$NON-NLS-1$
                "import com.tallezo.mathdoc.controller.WmiMenuBuilder;", //$NON-NLS-1$
                "import com.tallezo.worksheet.application.WmiWorksheet;", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "public class " + className + " implements WmiMenuBuilder {", //$NON-NLS-1$ //$NON-NLS-2$
                "", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "    public boolean loadCommands() {", //$NON-NLS-1$
                "        WmiWorksheet.progress(\"loadCommands in " + targetFile.getName() + "\");", //$NON-NLS-1$ //$NON-NLS-2$
                "        WmiCommand command = null;", //$NON-NLS-1$
                "        HashMap commandMap = new HashMap();", //$NON-NLS-1$
                "         boolean register;", //$NON-NLS-1$
                "        WmiCommand.setAutoRegister( false );" //$NON-NLS-1$
        });
    }

    /**
     * Write the command loader
     * 
     * @param packageName
     * @param className
     */
    private WmiCommand writeCommandLoader(String packageName, String className) throws IOException {
        String completeNameForName = packageName + "." + className; //$NON-NLS-1$
        try {
            if (className.indexOf("Mru") != -1) {
                // Mru commands always use the normal loading path
                throw new Exception("Force normal loading of Mru items");
            }
            Class commandClass = Class.forName(completeNameForName);
            WmiCommand cmd = (WmiCommand)commandClass.newInstance();
            writeLines(new String[] { "        command = new WmiCommandProxy(", //$NON-NLS-1$
                    "            \"" + completeNameForName + "\",", //$NON-NLS-1$ //$NON-NLS-2$
                    "            \"" + cmd.getName() + "\",", //$NON-NLS-1$ //$NON-NLS-2$
                    "            \"" + cmd.getDocumentTypeTag() + "\", // doctype", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.getType() + ", // type", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.isBackgroundTask() + ", // isBackground", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.isUpdateCommand() + ", // isUpdate", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.lockTypeRequired() + ", // lockType", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.getIgnorableModifier() + ", // ignore", //$NON-NLS-1$ //$NON-NLS-2$
                    "            \"" + cmd.getResourcePath() + "\",", //$NON-NLS-1$ //$NON-NLS-2$
                    "            " + cmd.shouldConsumeEvent(), //$NON-NLS-1$
                    "        );" //$NON-NLS-1$
            });
            return cmd;
        }
        catch (Exception e) {
            writeln("        // " + e.toString()); //$NON-NLS-1$
            // if there is '$', replace it with '.'
            className = className.trim().replaceAll("\\$", "."); //$NON-NLS-1$ //$NON-NLS-2$
            String completeNameNew = packageName + "." + className; //$NON-NLS-1$
            writeLines(new String[] { "        command = new " + completeNameNew + "();", //$NON-NLS-1$ //$NON-NLS-2$
                    "        commandMap.put( command.getName(), command); " //$NON-NLS-1$
            });
            return null;
        }
    }

    private void flushCommandLoader(boolean success) throws IOException {
        writeLines(new String[] { "        if( BuildConstants.DEBUG && commandMap.size() > 0 ) { ", //$NON-NLS-1$
                "            Iterator it = commandMap.keySet().iterator();", //$NON-NLS-1$
                "            while( it.hasNext() ) {", //$NON-NLS-1$
                "                System.out.println(\"Did not initialize resources for \" + it.next() );", //$NON-NLS-1$
                "            }", //$NON-NLS-1$
                "        }", //$NON-NLS-1$
                "        WmiCommand.setAutoRegister( true );", //$NON-NLS-1$
                "        return " + success + ";", //$NON-NLS-1$ //$NON-NLS-2$
                "    }", //$NON-NLS-1$
                "" //$NON-NLS-1$
        });
    }

    private void writeMenuPreamble(int id) throws IOException {
        writeLines(new String[] { "    public void buildMenu( JMenu menu ) {", //$NON-NLS-1$
                "        buildMenu" + id + "( menu );", "    }", "" //$NON-NLS-1$ //$NON-NLS-2$
        });
    }

    private void flushMenu() throws IOException {
        writer.write(separator);
    }

    /**
     * Write the code to load a specific command
     * 
     * @param commandName
     *            The name of the command
     */
    private void writeResourceLoader(WmiResourcePackage bundle, WmiResourcePackage proxyBundle, String commandName) throws IOException {

        // Trim white space
        commandName = commandName.trim();
        // the value of COMMAND_NAMES_KEY may contain extra spaces, giving empty names
        if (commandName.length() > 0) {
            // checking the command in the map.
            writeLines(new String[] { "        command = (WmiCommand) commandMap.get(\"" + commandName + "\");", "         register = true;", //$NON-NLS-1$ //$NON-NLS-2$
                    "        if( command == null ) { ", //$NON-NLS-1$
                    "            command = WmiCommand.getCommandProxy(\"" + commandName + "\");", //$NON-NLS-1$ //$NON-NLS-2$
                    "             register = false;", "         }" });

            writeln("        if( command != null ) {"); //$NON-NLS-1$
            setIndent("            "); //$NON-NLS-1$
            writeSetResources(bundle, proxyBundle, commandName);
            setIndent(""); //$NON-NLS-1$
            writeLines(new String[] { "            if( register ) {", //$NON-NLS-1$
                    "                WmiCommand.registerCommand( command );", "                if( BuildConstants.DEBUG ) {", //$NON-NLS-1$ //$NON-NLS-2$
                    "                    commandMap.remove(\"" + commandName + "\");", "                }", "            }", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "        } else {", "            if( BuildConstants.DEBUG ) {", //$NON-NLS-1$ //$NON-NLS-2$
                    "                 System.out.println( \"Failed to load " + commandName + "\");", //$NON-NLS-1$ //$NON-NLS-2$
                    "            }", "        }" });//$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * This method generates the code to set the resources on a command
     * 
     * @param bundle
     *            The Resource bundle associated with the command
     * @param commandName
     *            The name of the command
     */
    private void writeSetResources(WmiResourcePackage bundle, WmiResourcePackage proxyBundle, String commandName) throws IOException {
        String proxyName = bundle.getStringForKey(commandName + ".proxy"); //$NON-NLS-1$
        if (proxyName != null) {
            commandName = proxyName;
            bundle = proxyBundle;
        }
        String[] resources = new String[WmiCommand.RESOURCE_KEY_COUNT]; // index 12 holds the input lock
        resources[WmiCommand.MENU_ITEM_KEY] = getResource(bundle, commandName, ".menuitem"); //$NON-NLS-1$
        resources[WmiCommand.TOOLTIP_KEY] = getResource(bundle, commandName, ".tooltip"); //$NON-NLS-1$
        resources[WmiCommand.ICON_KEY] = getResource(bundle, commandName, ".icon"); //$NON-NLS-1$
        resources[WmiCommand.ACCELERATOR_KEY] = getResource(bundle, commandName, ".accel"); //$NON-NLS-1$
        resources[WmiCommand.BUTTON_TEXT_KEY] = getResource(bundle, commandName, ".button");
        resources[WmiCommand.UNDO_KEY] = getResource(bundle, commandName, ".undo");
        resources[WmiCommand.EDIT_KEY] = getResource(bundle, commandName, ".edit");
        resources[WmiCommand.LOCK_KEY] = getResource(bundle, commandName, ".lock");
        resources[WmiCommand.BACKGROUND_KEY] = getResource(bundle, commandName, ".background");
        resources[WmiCommand.TOOLBAR_ITEM_KEY] = getResource(bundle, commandName, ".toolbar");
        resources[WmiCommand.INPUT_LOCK_KEY] = getResource(bundle, commandName, ".inputlock");

        String documentStyle = getResource(bundle, commandName, "documentType");
        if (documentStyle == null) {
            documentStyle = "default";
        }
        else {
            documentStyle = documentStyle.trim();
        }
        resources[WmiCommand.DOCUMENT_KEY] = documentStyle;

        writeLines(new String[] { "command.setResources( new String[] {" }); //$NON-NLS-1$
        for (int i = 0; i < resources.length; i++) {
            writer.write(indent);
            if (resources[i] != null) {
                writer.write("    \"");
                writer.write(encode(resources[i].trim()));
                writer.write("\"");
            }
            else {
                writer.write("     null");
            }
            if (i < 12) {
                writer.write(",");
            }
            else {
                writer.write("}");
            }
            writer.write(separator);
        }
        writeLines(new String[] { ");" }); //$NON-NLS-1$
    }

    private void flush() throws IOException {
        writer.write("}"); //$NON-NLS-1$
        writer.write(separator);
        writer.close();
    }

    private String getResource(WmiResourcePackage bundle, String commandName, String resourceName) {
        return bundle.getStringForKey(commandName + resourceName);
    }

    public interface Builder {

        public void write() throws IOException;

        public void debugPrint(int indent);
    }

    public class MenuBuilder implements Builder {

        private String name;
        private char mnemonic;
        private int menuID;

        ArrayList contents; // child builders
        
        public MenuBuilder(String key, WmiResourcePackage bundle, WmiResourcePackage proxyBundle) {
            menuID = menuCounter++;
            contents = new ArrayList();

            String keyName = key;
            String proxyName = bundle.getStringForKey(key + ".proxy");
            if (proxyName != null) {
                key = proxyName;
                keyName = proxyName;
                bundle = proxyBundle;
            }

            name = bundle.getStringForKey(key + ".menuitem"); //$NON-NLS-1$
            if (name == null) {
                name = key;
                int index = key.lastIndexOf('.');
                if (index >= 0) {
                    name = key.substring(index + 1);
                }
            }

            String menuItems = bundle.getStringForKey(key + ".menu"); //$NON-NLS-1$

            String strMnemonic = WmiComponentUtil.getMnemonic(name);
            name = StringTools.removeTilde(name);

            if (strMnemonic != null && strMnemonic.length() == 1) {
                mnemonic = strMnemonic.charAt(0);
            }

            StringTokenizer tokens = new StringTokenizer(menuItems);
            while (tokens.hasMoreTokens()) {
                String curToken = tokens.nextToken();
                if (curToken.equals("-")) {
                    contents.add(new MenuSeparatorBuilder());
                }
                else {
                    String subName = keyName + "." + curToken;
                    String customMenuLoader = bundle.getStringForKey(subName + MENU_LOADING_CUSTOM); //$NON-NLS-1$
                    String subKeys = bundle.getStringForKey(subName + ".menu"); //$NON-NLS-1$
                    if (customMenuLoader != null) {
                        contents.add(new CustomMenuBuilder(subName, bundle, proxyBundle));
                    }
                    else if (subKeys != null) {
                        contents.add(new MenuBuilder(subName, bundle, proxyBundle));
                    }
                    else {
                        // create an item.
                        contents.add(new ItemBuilder(subName, bundle, proxyBundle));
                    }
                }
            }
        }

        public void debugPrint(int indent) {
            debugIndent(indent);
            System.out.print(name + " ");
            if (mnemonic != '\0') {
                System.out.print("(" + mnemonic + ")");
            }
            System.out.println();
            int size = contents.size();
            for (int i = 0; i < size; i++) {
                Object obj = contents.get(i);
                if (obj instanceof Builder) {
                    ((Builder)obj).debugPrint(indent + 1);
                }
            }
        }

        public void write() throws IOException {
            writeLines(new String[] { "    private void buildMenu" + menuID + "(final JMenu menu) {", //$NON-NLS-1$ //$NON-NLS-2$
                    "        menu.setText(\"" + encode(name) + "\");" }); //$NON-NLS-1$ //$NON-NLS-2$
            if (mnemonic != '\0') {
                writeln("        menu.setMnemonic('" + mnemonic + "');"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            writeLines(new String[] { "        final MenuListener cml = new MenuListener() {", //$NON-NLS-1$
                    "            public void menuCanceled(MenuEvent e) {}", //$NON-NLS-1$
                    "            public void menuDeselected(MenuEvent e) {}", //$NON-NLS-1$
                    "            public void menuSelected(MenuEvent e) {", //$NON-NLS-1$
                    "                JMenuItem childItem = null;", //$NON-NLS-1$
                    "                JMenu childMenu = null;" }); //$NON-NLS-1$
            int size = contents.size();
            for (int i = 0; i < size; i++) {
                Object obj = contents.get(i);
                if (obj instanceof CustomMenuBuilder) {
                    String encodedName = encode(((CustomMenuBuilder)obj).getName());
                    writeLines(new String[] { "                   childMenu = new JMenu();",
                            "                   childMenu.setText(\"" + encodedName + "\");",
                            "                   " + ((CustomMenuBuilder)obj).getCommand() + "( childMenu );",
                            "                   menu.add( childMenu );" });
                }
                else if (obj instanceof MenuBuilder) {
                    writeLines(new String[] { "                   childMenu = new JMenu();",
                            "                   buildMenu" + ((MenuBuilder)obj).menuID + "( childMenu );",
                            "                   menu.add( childMenu );" });
                }
                else if (obj instanceof MenuSeparatorBuilder) {
                    writeln("        menu.addSeparator();");
                }
                else if (obj instanceof ItemBuilder) {
                    writeLines(new String[] { "                   childItem = buildItem" + ((ItemBuilder)obj).itemID + "( menu );",
                            "                   if( childItem != null ) {",
                            "                       menu.add( childItem );",
                            "                   }" });
                }
            }
            writeLines(new String[] { "                menu.removeMenuListener(this);",
                    "            }",
                    "        };",
                    "        menu.addMenuListener(cml);",
                    "    }", "" }); //$NON-NLS-1$
            // now write all submenus or menu items
            for (int i = 0; i < size; i++) {
                Object obj = contents.get(i);
                if (obj instanceof MenuBuilder) {
                    ((MenuBuilder)obj).write();
                }
                else if (obj instanceof ItemBuilder) {
                    ((ItemBuilder)obj).write();
                }
            }
        }
    }

    public class CustomMenuBuilder implements Builder {

        private String command = null;
        private String name = null;

        public CustomMenuBuilder(String key, WmiResourcePackage bundle, WmiResourcePackage proxyBundle) {
            String proxyName = bundle.getStringForKey(key + ".proxy");
            if (proxyName != null) {
                key = proxyName;
                bundle = proxyBundle;
            }

            name = bundle.getStringForKey(key + ".menuitem");
            if (name == null) {
                name = key;
                int index = key.lastIndexOf('.');
                if (index >= 0) {
                    name = key.substring(index + 1);
                }
            }

            command = bundle.getStringForKey(key + MENU_LOADING_CUSTOM);
        }

        public void write() throws IOException {
            // This done by the parent
        }

        public void debugPrint(int indent) {
            debugIndent(indent);
            System.out.println(command);
        }

        public String getCommand() {
            return command;
        }

        public String getName() {
            return name;
        }

    }

    public class MenuSeparatorBuilder implements Builder {

        public void write() throws IOException {
            // Parent's responsibility

        }

        public void debugPrint(int indent) {
            debugIndent(indent);
            System.out.println("[separator]");
        }
    }

    public class ItemBuilder implements Builder {
        private String name;
        private String altName;
        private String mapleCommand;
        private String helpTopic;
        private char mnemonic;
        private String key;
        private String tooltip;
        private String accelerator;
        private int itemID;

        public ItemBuilder(String key, WmiResourcePackage bundle, WmiResourcePackage proxyBundle) {
            this.itemID = itemCounter++;
            this.key = key;

            String proxyName = bundle.getStringForKey(key + ".proxy");
            if (proxyName != null) {
                key = proxyName;
                this.key = proxyName;
                bundle = proxyBundle;
            }

            name = bundle.getStringForKey(key + ".menuitem"); //$NON-NLS-1$
            if (name == null) {
                name = key;
                int index = key.lastIndexOf('.');
                if (index >= 0) {
                    name = key.substring(index + 1);
                }
            }

            String strMnemonic = WmiComponentUtil.getMnemonic(name);
            name = StringTools.removeTilde(name);
            if (strMnemonic != null && strMnemonic.length() == 1) {
                mnemonic = strMnemonic.charAt(0);
            }

            altName = bundle.getStringForKey(key + ".altText");

            mapleCommand = bundle.getStringForKey(key + ".command"); //$NON-NLS-1$
            helpTopic = bundle.getStringForKey(key + ".topic"); //$NON-NLS-1$

            String proxy = bundle.getStringForKey(key + ".proxy"); //$NON-NLS-1$
            if (proxy != null) {
                this.key = proxy;
            }

            tooltip = getResource(bundle, key, ".tooltip"); //$NON-NLS-1$
            accelerator = getResource(bundle, key, ".accel"); //$NON-NLS-1$

        }

        public void debugPrint(int indent) {
            debugIndent(indent);
            System.out.print(name + " ");
            if (mnemonic != '\0') {
                System.out.print("(" + mnemonic + ")");
            }
            System.out.println("  [" + key + "]");
        }

        public void write() throws IOException {
            if (mapleCommand != null) {
                // special maple worksheet tools that are named after their maple commands
                writeLines(new String[] { "    private JMenuItem buildItem" + itemID + "( JMenu menu ) {",
                        "        JMenuItem item = null;",
                        "        WmiCommand command = new com.tallezo.worksheet.controller.tools.WmiWorksheetToolsCommandWrapper(\"" + key + "\", \""
                        + mapleCommand + "\");",
                        "         if( command != null ) {" });

            }
            else if (helpTopic != null) {

                writeLines(new String[] { "    private JMenuItem buildItem" + itemID + "( JMenu menu ) {",
                        "        JMenuItem item = null;",
                        "        WmiCommand command = new com.tallezo.worksheet.controller.help.WmiWorksheetHelpQueryCommand( \"" + key + "\" ) {",
                        "\t\t\tprotected String getTopicName() {",
                        "\t\t\t\treturn \"" + helpTopic + "\";",
                        "\t\t\t}",
                        "\t\t\tprotected String getResourcePath() {",
                        "\t\t\t\treturn com.tallezo.worksheet.controller.tools.WmiWorksheetToolsCommand.RESOURCES;",
                        "\t\t\t}", "\t\t };",
                        "        if ( command != null ) {" });

            }
            else {
                writeLines(new String[] { "    private JMenuItem buildItem" + itemID + "( JMenu menu ) {",
                        "        JMenuItem item = null;",
                        "        WmiCommand command = WmiCommand.getCommandProxy(\"" + key + "\");",
                        "         if( command != null ) {" });
            }

            if (altName != null) {
                writeln("             item = command.createMenuItem(\""
                        + encode(name) + "\", \"" + encode(altName) + "\");");
            }
            else {
                writeln("             item = command.createMenuItem(\""
                        + encode(name) + "\");");
            }
            writeln("             item.addActionListener( command );");
            if (tooltip != null) {
                writeln("             item.setToolTipText(\"" + encode(tooltip) + "\");"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (mnemonic != '\0') {
                writeln("             item.setMnemonic('" + mnemonic + "');"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (accelerator != null) {
                writeln("             item.setAccelerator( KeyStroke.getKeyStroke(\"" + accelerator + "\") );"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            writeLines(new String[] { "             command.addMenuListeners( menu, item );",
                    "         }",
                    "        return item;",
                    "    }",
                    "" });
        }
    }

    private static void debugIndent(int indent) {
        for (int i = 0; i < 4 * indent; i++) {
            System.out.print(' ');
        }
    }

    private String encode(String input) {
        StringBuffer output = new StringBuffer();
        if (input != null) {
            int length = input.length();
            for (int i = 0; i < length; i++) {
                char ch = input.charAt(i);
                if (ch > LOW_ASCII) {
                    output.append(toUnicode(ch));
                }
                else if (ch == '"' || ch == '\\') {
                    output.append('\\').append(ch);
                }
                else {
                    output.append(ch);
                }
            }
        }
        return output.toString();
    }

    private String toUnicode(char ch) {
        StringBuffer unicode = new StringBuffer();
        unicode.append("\\u");
        if (ch <= 0xFFF) {
            unicode.append("0");
        }
        if (ch <= 0xFF) {
            unicode.append("0");
        }

        unicode.append(Integer.toHexString(ch));
        return unicode.toString();
    }
}
