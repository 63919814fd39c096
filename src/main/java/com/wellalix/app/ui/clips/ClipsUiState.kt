package com.wellalix.app.ui.clips

import com.wellalix.app.data.model.ClipItemDto
import com.wellalix.app.data.model.ClipsCatalogResponse
import com.wellalix.app.data.model.TvCatalogResponse
import com.wellalix.app.data.model.TvGroupInfo
import com.wellalix.app.data.model.VideoEditRecipeDto

/**
 * Screen state held as one immutable value, so a change means building a new instance with copy(),
 * and equals() compares every field. Defaults describe the first frame: the catalog and invite
 * status start as loading, and entertainment starts locked until a result says otherwise. Both
 * progress percentages start at -1 rather than 0, and publishSuccessTitle being null keeps the
 * success modal hidden.
 */
data class ClipsUiState(
    val catalog: ClipsCatalogResponse? = null,
    val tvCatalog: TvCatalogResponse? = null,
    val section: String = "youtube",
    val service: String = "youtube",
    val rubric: String = "misc",
    val tvCountry: String = "ru",
    val tvGroup: String = "all",
    val tvGroups: List<TvGroupInfo> = emptyList(),
    val items: List<ClipItemDto> = emptyList(),
    val loadingCatalog: Boolean = true,
    val loadingFeed: Boolean = false,
    val error: String? = null,
    val muted: Boolean = true,
    val showQualitySheet: Boolean = false,
    val browsing: Boolean = false,
    val activeClipId: String? = null,
    /** Whether the player is in landscape fullscreen. */
    val landscapeFullscreen: Boolean = false,
    val ytResumeSeekSec: Int = 0,
    val toStatusClip: ClipItemDto? = null,
    val toStatusPreparing: Boolean = false,
    val toStatusPreparePct: Int = -1,
    val toStatusPrepareLabel: String = "",
    val toStatusPrepareError: String? = null,
    val toStatusLocalPreviewUri: String? = null,
    val toStatusPublishing: Boolean = false,
    val toStatusProgressPct: Int = -1,
    val toStatusProgressLabel: String = "",
    val toast: String? = null,
    /** Title of the publish-success modal; null when it is not shown. */
    val publishSuccessTitle: String? = null,
    val tvWarm: Boolean = false,
    val inviteLoading: Boolean = true,
    val entertainmentUnlocked: Boolean = false,
    val inviteLink: String = "",
    val inviteCode: String = "",
    val invitedCount: Int = 0,
    val requiredInvites: Int = 1,
    val inviteError: String? = null,
    val ytMode: String = "popular",
    val ytQuery: String = "",
    val ytNextPageToken: String = "",
    val ytRegion: String = "RU",
    val ytCategoryId: String = "",
    val ytChannelId: String = "",
    val ytChannelTitle: String = "",
    val ytPlaylistId: String = "",
    val ytSearchOrder: String = "date",
    val ytSearchDuration: String = "any",
    val ytPlaybackRate: Float = 1f,
    /** Related-video loading spinner. */
    val ytRelatedLoading: Boolean = false,
    /** Region and category dropdowns are expanded independently. */
    val ytRegionOpen: Boolean = false,
    val ytCatsOpen: Boolean = false,
    /** Spinner while another page of results is loading. */
    val ytLoadingMore: Boolean = false,
    /** Invite-gate result text shown under the invite card. */
    val unlockMessage: String? = null,
    /** Whether the clip player is open over the feed. */
    val playerOpen: Boolean = false,
    /** The open YouTube clip is a regular video (over a minute), not a Short. */
    val ytLongVideo: Boolean = false,
    /** The TV catalog on screen came from the on-device cache, not the server. */
    val tvCatalogFromCache: Boolean = false,
    val tvChannels: List<ClipItemDto> = emptyList(),
    val tab: String = "youtube",
    val ytQueryDebounced: String = "",
    val hasMore: Boolean = false,
    val nextCursor: String? = null,
    val endReached: Boolean = false,
    /** Edit recipe and caption carried into the clip-to-status editor. */
    val toStatusEdit: VideoEditRecipeDto? = null,
    val toStatusCaption: String? = null,
)
