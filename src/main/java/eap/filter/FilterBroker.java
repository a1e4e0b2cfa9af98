package eap.filter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Maps file endings to filters and strips decoding layers off a file name, one ending at a time.
 */
public class FilterBroker {

    Map filters = new HashMap();
    PasswordProvider password_source;
    String last_filename;

    public FilterBroker() {}

    public void setPasswordProvider(PasswordProvider provider) {
       this.password_source = provider;
    }
    
    public void addDefaultFilters() throws IOException {
        addDefaultFilters(getClass());
    }

    /**
     *  Read the filter property file from the classpath directory of the
     *  given class's package, and make each new filter available.
     *  
     *  <p>The properties file should have as many entries as necessary of the form:
     *    <ul>
     *      <pre>
     *      exten0=foo
     *      class0=eap.filter.FooCompression
     *      name0=foo compression
     *      exten1=bar
     *      ...
     *      </pre>
     *    </ul>
     */
    public void addDefaultFilters(Class relative) throws IOException {

        ClassLoader loader = relative.getClassLoader();
        // Converts the package name to a resource path, e.g. eap.filter becomes eap/filter, so the
        // file read is eap/filter/filter.properties.
        String dir = relative.getPackage().getName().replace('.', '/');
        InputStream filter_file = loader.getResourceAsStream(dir
                + "/filter.properties");
        if (filter_file == null)
            throw new IOException(
                    "Could not find default filter property file");

        Properties filter_props = new Properties();
        try {
            filter_props.load(filter_file);
        } finally {
            filter_file.close();
        }
        addFilters(filter_props);
    }

    public void addFilters(Properties filter_props) {
        // Entries are numbered from 0 with no gaps. The first index without an exten or class
        // entry ends the scan. An entry with no name is skipped and the scan goes on.
        for (int i = 0;; i++) {

            String exten = filter_props.getProperty("exten" + i);
            if (exten == null)
                break;

            String classname = filter_props.getProperty("class" + i);
            if (classname == null)
                break;

            String name = filter_props.getProperty("name" + i);
            if (name == null)
                continue;

            addFilter(exten, classname, name);
        }
    }

    /**
     * Add a new filter.
     * 
     * @param ending
     *            file ending for filenames that should be filtered
     * @param classname
     *            name of the java class implementing the filter
     * @param name
     *            human-readable name
     */
    public void addFilter(String ending, String classname, String name) {
        addFilter(new Filter(ending, classname, name));
    }

    /**
     * Make this filter available
     */
    private void addFilter(Filter f) {
        // Keyed by ending, so a later filter with the same ending replaces the earlier one.
        filters.put(f.getEnding(), f);
    }

    private Filter findFilter(String filename) {
        // Returns the first key that the name ends with. HashMap order is unspecified, so when two
        // endings both match, which one wins is not fixed.
        Iterator i = filters.keySet().iterator();
        while (i.hasNext()) {
            String ending = (String) i.next();
            if (filename.endsWith(ending))
                return (Filter) filters.get(ending);
        }
        return null;
    }

    public boolean hasFilter(String filename) {
        return findFilter(filename) != null;
    }

    /**
     * ".tgz" is first rewritten to ".tar.gz", e.g. "a.tgz" becomes "a.tar.gz". Filters are then
     * applied recursively, each matched ending stripped in turn, until no ending matches. That
     * final name is kept for getLastFileName().
     */
    public InputStream filter(InputStream in, String filename) throws FilterException {

       // Treat the .tgz ending as .tar.gz
       if (filename.endsWith(".tgz"))
          filename = filename.substring(0, filename.length() - 4) + ".tar.gz";

       // Is there a filter for this ending?
        Filter filter = findFilter(filename);
        if (filter == null) {
            // Set only when the chain ends, so after a FilterException it still holds the name
            // from an earlier call.
            last_filename = filename;
            return in;
        }

        in = filter.instantiate(in, password_source);

        // Chain many filters together
        return filter(in, filename.substring(0, filename.length()
                - filter.getEnding().length()));
    }

    public String getLastFileName() {
        return last_filename;
    }

    public static void main(String args[]) throws Exception {

        // Use a test file with the correct file ending to test this
        String filename = args[0];
        FilterBroker filters = new FilterBroker();
        filters.addDefaultFilters();
        filters.setPasswordProvider(new PopupPasswordProvider(null));

        InputStream in = new FileInputStream(filename);

        in = filters.filter(in, filename);

        System.out.println(in);
        BufferedReader r = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = r.readLine()) != null)
            System.out.println(line);

        System.exit(0);
    }
}
