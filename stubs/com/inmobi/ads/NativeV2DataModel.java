// Stand-in for the InMobi SDK's native data model: a root whose assets are the pages, each page holding
// its assets; a model shown from another ad (an end card) names that ad's model as its parent.
package com.inmobi.ads;

import java.util.HashSet;
import java.util.Set;

public class NativeV2DataModel {
    private final AssetEvent rootPage;
    private final NativeV2DataModel parentModel;

    public NativeV2DataModel(AssetEvent rootPage, NativeV2DataModel parentModel) {
        this.rootPage = rootPage;
        this.parentModel = parentModel;
    }

    public AssetEvent getRootPage() {
        return rootPage;
    }

    public NativeV2DataModel getParentModel() {
        return parentModel;
    }

    public int getPageCount() {
        return rootPage.assets.size();
    }

    public AssetEvent getPage(int index) {
        return index < getPageCount() ? (AssetEvent) rootPage.assets.get(index) : null;
    }

    public AssetEvent getPageForAsset(NativeV2Asset asset) {
        for (NativeV2Asset page : rootPage.assets) {
            if (page == asset || ((AssetEvent) page).assets.contains(asset)) {
                return (AssetEvent) page;
            }
        }
        return null;
    }

    public NativeV2Asset getAssetById(String id) {
        for (NativeV2Asset page : rootPage.assets) {
            for (NativeV2Asset asset : ((AssetEvent) page).assets) {
                if (asset.id.equals(id)) {
                    return asset;
                }
            }
        }
        return null;
    }

    public Set<NativeV2Asset.AssetType> getAssetTypes() {
        Set<NativeV2Asset.AssetType> types = new HashSet<NativeV2Asset.AssetType>();
        for (NativeV2Asset page : rootPage.assets) {
            for (NativeV2Asset asset : ((AssetEvent) page).assets) {
                types.add(asset.type);
            }
        }
        return types;
    }
}
