/*
 * Holds one incoming plugin call: plugin name, function name, argument strings and optional plugin
 * and function versions. The fields are filled by Gson from the client's JSON or by the
 * three-argument constructor, and read through getters.
 */
package uz.yt.eimzo.kernel.spi.plugin.json;

/**
 * An incoming call as the client sends it, read with Gson, e.g.
 * {"plugin":"pfx","name":"load_key","arguments":["/media/usb","","DS1","alias"]}.
 */
public class JsonFunctionCall {

    private String plugin;
    private String pluginVersion;
    private String name;
    private String version;
    private String[] arguments;

    /**
     * Empty, so a reader such as Gson can create the object and then fill its fields.
     */
    public JsonFunctionCall() {
    }

    /**
     * pluginVersion and version stay null here, and no setter exists for them.
     */
    public JsonFunctionCall(String plugin, String name, String[] arguments) {
        this.plugin = plugin;
        this.name = name;
        this.arguments = arguments;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the field itself, so changes to the array are seen by this object.
     */
    public String[] getArguments() {
        return arguments;
    }
}
