/* Stand-in for Minecraft's ResourceManager: finds assets/<namespace>/<path> in the given pack folders, then in the mods' own assets. */
package net.minecraft.server.packs.resources;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public class ResourceManager {
    private final List<Path> packs;

    public ResourceManager(List<Path> packs) {
        this.packs = packs;
    }

    public Optional<Resource> getResource(Identifier id) {
        String file = "assets/" + id.namespace() + "/" + id.path();
        try {
            // Takes the first pack in list order, where Minecraft's manager searches its packs
            // from last to first.
            for (Path pack : packs) {
                Path path = pack.resolve(file);
                if (Files.isRegularFile(path)) return Optional.of(new Resource(path.toUri().toURL()));
            }
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        }
        return Optional.ofNullable(ClassLoader.getSystemResource(file)).map(Resource::new);
    }
}
