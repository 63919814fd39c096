package com.wellalix.app.ui.stories

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class CropTransformLayer(
    private val draftState: MutableState<VideoEditorDraft>,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // For a cropped aspect, zoom in slightly and pan by the crop offset around the center.
        if (draftValue(draftState).cropAspect != "original") {
            // The same factor on both axes keeps the frame's proportions.
            graphicsLayer.scaleX = 1.18f
            graphicsLayer.scaleY = 1.18f
            // An offset of 0.5 stays centered; 1.0 on a 1000px-wide layer shifts 225px right.
            graphicsLayer.translationX =
                (draftValue(draftState).cropOffsetX - 0.5f) * graphicsLayer.size.width * 0.45f
            graphicsLayer.translationY =
                (draftValue(draftState).cropOffsetY - 0.5f) * graphicsLayer.size.height * 0.45f
        }
    }
}
