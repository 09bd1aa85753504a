/*
 * Supplies the bookling gear integration with blood atlas regions for a requested group, plus
 * reload and feature-toggle hooks. textures caches its last answer, keyed on the identity of the
 * current BloodTextures snapshot and the trimmed group, so repeated calls return the same
 * unmodifiable list. reload loads the entity config before ticking the textures.
 */
package com.galvevo.extragore.compatibility.booklinggear;

import com.galvevo.booklinggear.api.extragore.ExtraGoreIntegration;
import com.galvevo.extragore.ModConfigurationClient;
import com.galvevo.extragore.json.BloodEntityConfig;
import com.galvevo.extragore.particle.render.texture.BloodTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class BloodBooklingIntegration implements ExtraGoreIntegration.Provider {

  /**
   * Cache key for textures. The snapshot is compared by reference, so a newly published snapshot
   * rebuilds the list even when the group is unchanged.
   */
  private BloodTextures.Snapshot snapshot;
  private String group;
  private List<ExtraGoreIntegration.Texture> textures = Collections.emptyList();

  @Override
  public List<ExtraGoreIntegration.Texture> textures(String group) {
    BloodTextures.Snapshot current = BloodTextures.snapshot();
    if (current == null) {
      this.snapshot = null;
      this.group = null;
      textures = Collections.emptyList();
      return textures;
    }
    // A null group is treated as empty, so null, "" and blank names all share one cache entry.
    String requested = group == null ? "" : group.trim();
    if (current == snapshot && requested.equals(this.group)) return textures;
    int[] resolved = current.resolve(requested);
    List<ExtraGoreIntegration.Texture> result = new ArrayList<ExtraGoreIntegration.Texture>(4);
    for (int id : resolved) {
      float minU = current.u0()[id],
          maxU = current.u1()[id],
          minV = current.v0()[id],
          maxV = current.v1()[id];
      result.add(
          new ExtraGoreIntegration.Texture(
              BloodTextures.LOCATION,
              minU,
              minV,
              maxU,
              maxV,
              Math.round((maxU - minU) * current.width()),
              Math.round((maxV - minV) * current.height())));
    }
    this.snapshot = current;
    this.group = requested;
    textures = Collections.unmodifiableList(result);
    return textures;
  }

  @Override
  public void reload() {
    BloodEntityConfig.load();
    BloodTextures.tick();
  }

  @Override
  public int disabledFeatures() {
    // A bit is set when its feature is switched off: 1 for ground amalgamation, 2 for water
    // amalgamation and 4 for standard drip.
    int value = 0;
    if (!ModConfigurationClient.GROUND_AMALGAMATION.get()) value |= 1;
    if (!ModConfigurationClient.WATER_AMALGAMATION.get()) value |= 2;
    if (!ModConfigurationClient.STANDARD_DRIP.get()) value |= 4;
    return value;
  }
}
