package uz.yt.eimzo.kernel.plugin.pfx.json;

import java.util.Set;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

/**
 * Answer of list_disks (plugins certkey, pfx and ytks): the places key files are looked for.
 */
public class JsonListDisksResponse extends JsonSuccessfulResponse {
    private final String[] disks;

    public JsonListDisksResponse(Set<String> disks) {
        this.disks = disks.toArray(new String[0]);
    }
}
