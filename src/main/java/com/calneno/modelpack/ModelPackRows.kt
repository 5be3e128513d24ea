/*
 * Builds one display row for each registry seed, in registry order, from the installed and broken
 * pack state, with every title, hint and status line taken from ModelPackCopy. Installed packs
 * whose id is not in the registry produce no row.
 */
package com.calneno.modelpack

/** rows 构建（纯函数）。 */
object ModelPackRows {

    fun build(
        registry: List<PackSeed>,
        installed: Map<String, InstalledPack>,
        brokenIds: Set<String>,
    ): List<PackRowUi> = registry.map { seed ->
        val inst = installed[seed.id]
        // Branch order sets priority: installed beats broken, and broken beats downloadable. An id
        // that is both installed and in brokenIds therefore shows as Installed.
        when {
            inst != null -> PackRowUi(
                id = seed.id,
                title = ModelPackCopy.packTitle(seed.kind),
                hint = ModelPackCopy.packHint(seed.kind, inst.manifest.sizeBytes),
                status = PackRowStatus.Installed(inst.enabled),
                sizeBytes = inst.manifest.sizeBytes,
                statusLine = ModelPackCopy.installedSize(inst.manifest.sizeBytes),
            )
            // Corrupt and planned rows pass no size, so their hint carries no size suffix and
            // sizeBytes keeps its default.
            seed.id in brokenIds -> PackRowUi(
                id = seed.id,
                title = ModelPackCopy.packTitle(seed.kind),
                hint = ModelPackCopy.packHint(seed.kind),
                status = PackRowStatus.Corrupt,
                statusLine = ModelPackCopy.corrupt(),
            )
            // A downloadable seed with no manifest gets size 0 and a hint with no size. Its row
            // has no status line.
            seed.downloadable -> PackRowUi(
                id = seed.id,
                title = ModelPackCopy.packTitle(seed.kind),
                hint = ModelPackCopy.packHint(seed.kind, seed.manifest?.sizeBytes),
                status = PackRowStatus.NotInstalled,
                sizeBytes = seed.manifest?.sizeBytes ?: 0L,
            )
            else -> PackRowUi(
                id = seed.id,
                title = ModelPackCopy.packTitle(seed.kind),
                hint = ModelPackCopy.packHint(seed.kind),
                status = PackRowStatus.Planned,
                statusLine = ModelPackCopy.plannedBadge(),
            )
        }
    }
}
