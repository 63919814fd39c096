/*
 * Declares the Retrofit service for the app's backend: each suspend method maps one HTTP call
 * under the api/ prefix to request and response models, and Retrofit builds the working client
 * from these annotations. Every path here lacks a leading slash, so it resolves relative to the
 * base URL and keeps that URL's own path prefix. As suspend Retrofit functions, the calls run in
 * the caller's coroutine and throw on transport failure or a non-2xx status instead of returning
 * an error value. Methods typed ResponseBody or JsonObject return raw or loosely typed JSON that
 * the caller reads and interprets itself.
 */
package com.wellalix.app.data.api

import com.wellalix.app.data.model.AddMembersRequest
import com.wellalix.app.data.model.AnnouncementAckRequest
import com.wellalix.app.data.model.AnnouncementPendingResponse
import com.wellalix.app.data.model.AnnouncementReplyRequest
import com.wellalix.app.data.model.AppVersionDto
import com.wellalix.app.data.model.AuthMethodsResponse
import com.wellalix.app.data.model.AuthResponse
import com.wellalix.app.data.model.CallDto
import com.wellalix.app.data.model.CallHistoryResponse
import com.wellalix.app.data.model.CallIceRequest
import com.wellalix.app.data.model.CallSdpRequest
import com.wellalix.app.data.model.CallSignalRequest
import com.wellalix.app.data.model.ChannelPreviewDto
import com.wellalix.app.data.model.ChatDto
import com.wellalix.app.data.model.ChatFolderDto
import com.wellalix.app.data.model.ChatPresenceRequest
import com.wellalix.app.data.model.ClipToStatusRequest
import com.wellalix.app.data.model.ClipsCatalogResponse
import com.wellalix.app.data.model.ClipsFeedResponse
import com.wellalix.app.data.model.ContactSyncRequest
import com.wellalix.app.data.model.ContactSyncResponse
import com.wellalix.app.data.model.CosmeticShopBuyRequest
import com.wellalix.app.data.model.CosmeticShopBuyResponse
import com.wellalix.app.data.model.CosmeticShopDto
import com.wellalix.app.data.model.CreateChatRequest
import com.wellalix.app.data.model.CreateFavoriteRequest
import com.wellalix.app.data.model.CreateFolderRequest
import com.wellalix.app.data.model.CreateGalleryCommentRequest
import com.wellalix.app.data.model.CreateGroupCallRequest
import com.wellalix.app.data.model.CreateMessageCommentRequest
import com.wellalix.app.data.model.CreateStatusCommentRequest
import com.wellalix.app.data.model.CreateStatusRequest
import com.wellalix.app.data.model.DeleteAccountRequest
import com.wellalix.app.data.model.DeleteChatRequest
import com.wellalix.app.data.model.DeviceTokenRequest
import com.wellalix.app.data.model.DurakActionRequest
import com.wellalix.app.data.model.DurakInviteRequest
import com.wellalix.app.data.model.DurakInviteResponse
import com.wellalix.app.data.model.EditMessageRequest
import com.wellalix.app.data.model.FavoriteDto
import com.wellalix.app.data.model.FavoriteMediaUploadResponse
import com.wellalix.app.data.model.ForgotPasswordRequest
import com.wellalix.app.data.model.ForwardMessageRequest
import com.wellalix.app.data.model.GalleryCommentDto
import com.wellalix.app.data.model.GalleryLikeResponse
import com.wellalix.app.data.model.GifDto
import com.wellalix.app.data.model.GifIngestRequest
import com.wellalix.app.data.model.GiftCatalogItemDto
import com.wellalix.app.data.model.GiftPinnedBatchRequest
import com.wellalix.app.data.model.GiftPinnedBatchResponse
import com.wellalix.app.data.model.GiftProfileShowcaseDto
import com.wellalix.app.data.model.GoogleAuthConfigResponse
import com.wellalix.app.data.model.GoogleLoginRequest
import com.wellalix.app.data.model.GroupCallDto
import com.wellalix.app.data.model.GroupCallSignalRequest
import com.wellalix.app.data.model.IceServersResponse
import com.wellalix.app.data.model.InviteClaimRequest
import com.wellalix.app.data.model.InviteLinkDto
import com.wellalix.app.data.model.InviteStatusDto
import com.wellalix.app.data.model.JoinByTokenRequest
import com.wellalix.app.data.model.LinkPreviewDto
import com.wellalix.app.data.model.LoginRequest
import com.wellalix.app.data.model.MediaUploadResponse
import com.wellalix.app.data.model.MessageCommentDto
import com.wellalix.app.data.model.MessageCommentsPreviewResponse
import com.wellalix.app.data.model.MessageDto
import com.wellalix.app.data.model.ModAnnounceRequest
import com.wellalix.app.data.model.ModBroadcastRequest
import com.wellalix.app.data.model.ModEntertainmentRequest
import com.wellalix.app.data.model.ModOkResponse
import com.wellalix.app.data.model.ModQpayBalanceRequest
import com.wellalix.app.data.model.ModResolveReportRequest
import com.wellalix.app.data.model.ModSanctionRequest
import com.wellalix.app.data.model.ModStarsBalanceRequest
import com.wellalix.app.data.model.MuteChatRequest
import com.wellalix.app.data.model.PinFavoriteRequest
import com.wellalix.app.data.model.PinGiftRequest
import com.wellalix.app.data.model.PinMessageRequest
import com.wellalix.app.data.model.ProfileGalleryDto
import com.wellalix.app.data.model.ProfileGalleryPhotoDto
import com.wellalix.app.data.model.ProfileMusicDto
import com.wellalix.app.data.model.ProfileMusicUploadSessionDto
import com.wellalix.app.data.model.ProfileMusicUploadSessionRequest
import com.wellalix.app.data.model.ProfileShowcaseDto
import com.wellalix.app.data.model.ProfileStyleBatchRequest
import com.wellalix.app.data.model.ProfileStyleBatchResponse
import com.wellalix.app.data.model.ProfileStyleDto
import com.wellalix.app.data.model.PublicKeyDto
import com.wellalix.app.data.model.QpaySsoTicketResponse
import com.wellalix.app.data.model.QpayStatusSyncRequest
import com.wellalix.app.data.model.QubiFeedbackRequest
import com.wellalix.app.data.model.QubiModeRequest
import com.wellalix.app.data.model.RefreshRequest
import com.wellalix.app.data.model.RegisterRequest
import com.wellalix.app.data.model.ReportRequest
import com.wellalix.app.data.model.ResetPasswordRequest
import com.wellalix.app.data.model.RevokeSessionRequest
import com.wellalix.app.data.model.SendCodeRequest
import com.wellalix.app.data.model.SendCodeResponse
import com.wellalix.app.data.model.SendGiftRequest
import com.wellalix.app.data.model.SendGiftResponse
import com.wellalix.app.data.model.SendMessageRequest
import com.wellalix.app.data.model.SessionDto
import com.wellalix.app.data.model.SetArchivedRequest
import com.wellalix.app.data.model.SetChannelDescriptionRequest
import com.wellalix.app.data.model.SetChannelSlugRequest
import com.wellalix.app.data.model.SetPinnedRequest
import com.wellalix.app.data.model.SetReactionRequest
import com.wellalix.app.data.model.SetRoleRequest
import com.wellalix.app.data.model.SimpleOkResponse
import com.wellalix.app.data.model.StarsGiftRequest
import com.wellalix.app.data.model.StarsKasslyCompleteRequest
import com.wellalix.app.data.model.StarsKasslyPurchaseDto
import com.wellalix.app.data.model.StarsKasslyPurchaseRequest
import com.wellalix.app.data.model.StarsLedgerResponse
import com.wellalix.app.data.model.StarsMeDto
import com.wellalix.app.data.model.StarsPayMethodsDto
import com.wellalix.app.data.model.StarsPurchaseCustomRequest
import com.wellalix.app.data.model.StarsPurchaseDto
import com.wellalix.app.data.model.StarsPurchaseRequest
import com.wellalix.app.data.model.StartCallRequest
import com.wellalix.app.data.model.StatusCommentDto
import com.wellalix.app.data.model.StatusComposeRequest
import com.wellalix.app.data.model.StatusDto
import com.wellalix.app.data.model.StatusLikeResponse
import com.wellalix.app.data.model.StatusMusicPackDto
import com.wellalix.app.data.model.StatusMusicTrackDto
import com.wellalix.app.data.model.StatusReplyRequest
import com.wellalix.app.data.model.StatusReplyResponse
import com.wellalix.app.data.model.StatusViewOk
import com.wellalix.app.data.model.StatusViewersResponse
import com.wellalix.app.data.model.StickerPackDto
import com.wellalix.app.data.model.TotpCodeRequest
import com.wellalix.app.data.model.TotpSetupResponse
import com.wellalix.app.data.model.TvCatalogResponse
import com.wellalix.app.data.model.TvChannelsResponse
import com.wellalix.app.data.model.UpdateFavoriteRequest
import com.wellalix.app.data.model.UpdateFolderRequest
import com.wellalix.app.data.model.UpdateGalleryPrivacyRequest
import com.wellalix.app.data.model.UpdateGroupRequest
import com.wellalix.app.data.model.UpdateProfileRequest
import com.wellalix.app.data.model.UpdateProfileShowcaseRequest
import com.wellalix.app.data.model.UpdateProfileStyleRequest
import com.wellalix.app.data.model.UpsertPublicKeyRequest
import com.wellalix.app.data.model.UserDto
import com.wellalix.app.data.model.UserGiftsResponse
import com.wellalix.app.data.model.VerifyCodeRequest
import com.wellalix.app.data.model.VotePollRequest
import com.wellalix.app.data.model.YmAccessTokenDto
import com.wellalix.app.data.model.YmAuthStatusDto
import com.wellalix.app.data.model.YmDeviceAuthDto
import com.wellalix.app.data.model.YmHomeDto
import com.wellalix.app.data.model.YmPollRequest
import com.wellalix.app.data.model.YmSignStreamRequest
import com.wellalix.app.data.model.YmStreamDto
import com.wellalix.app.data.model.YmTrackListDto
import com.wellalix.app.data.model.YtCommentsResponse
import com.wellalix.app.data.model.YtPageResponse
import com.wellalix.app.data.model.YtStatusResponse
import com.wellalix.app.data.model.YtVideoWrapResponse

import kotlinx.serialization.json.JsonObject

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

interface QchatApi {
    /**
     * Shares the AuthResponse result with login, loginGoogle, verifyCode and refresh, so each
     * sign-in path yields the same shape of session data.
     */
    @POST("api/auth/register")
    suspend fun register(@Body req: RegisterRequest): AuthResponse

    @POST("api/auth/login")
    suspend fun login(@Body req: LoginRequest): AuthResponse

    /**
     * A plain GET with no parameters, sent before any user data is involved; the result type
     * differs from authMethods, which is fetched separately.
     */
    @GET("api/auth/google-config")
    suspend fun googleAuthConfig(): GoogleAuthConfigResponse

    @GET("api/auth/methods")
    suspend fun authMethods(): AuthMethodsResponse

    @POST("api/auth/google")
    suspend fun loginGoogle(@Body req: GoogleLoginRequest): AuthResponse

    /**
     * Unlike verifyCode, this returns a SendCodeResponse rather than an AuthResponse, so sending a
     * code by itself produces no session; only verifyCode yields one.
     */
    @POST("api/auth/send-code")
    suspend fun sendCode(@Body req: SendCodeRequest): SendCodeResponse

    @POST("api/auth/verify")
    suspend fun verifyCode(@Body req: VerifyCodeRequest): AuthResponse

    /**
     * Both password-recovery calls return only SimpleOkResponse, so completing resetPassword does
     * not sign the user in; a separate login is needed afterwards.
     */
    @POST("api/auth/forgot-password")
    suspend fun forgotPassword(@Body req: ForgotPasswordRequest): SimpleOkResponse

    @POST("api/auth/reset-password")
    suspend fun resetPassword(@Body req: ResetPasswordRequest): SimpleOkResponse

    /**
     * The credential travels in the RefreshRequest body, and the reply is a full AuthResponse of
     * the same type login returns.
     */
    @POST("api/auth/refresh")
    suspend fun refresh(@Body req: RefreshRequest): AuthResponse

    @POST("api/auth/2fa/setup")
    suspend fun setupTotp(): TotpSetupResponse

    @POST("api/auth/2fa/enable")
    suspend fun enableTotp(@Body req: TotpCodeRequest): SimpleOkResponse

    @POST("api/auth/2fa/disable")
    suspend fun disableTotp(@Body req: TotpCodeRequest): SimpleOkResponse

    @GET("api/users/me")
    suspend fun getMe(): UserDto

    /**
     * PUT on the same path that getMe reads, returning the updated UserDto, so the caller can take
     * the new profile from the reply without fetching getMe again.
     */
    @PUT("api/users/me")
    suspend fun updateProfile(@Body req: UpdateProfileRequest): UserDto

    @GET("api/users/me/invite")
    suspend fun getInviteStatus(): InviteStatusDto

    /**
     * Posts to api/invite/claim, outside the api/users/me/invite path that getInviteStatus reads.
     */
    @POST("api/invite/claim")
    suspend fun claimInvite(@Body req: InviteClaimRequest): SimpleOkResponse

    @GET("api/users/contacts")
    suspend fun getContacts(): List<UserDto>

    /**
     * Returns a ContactSyncResponse rather than the List<UserDto> that getContacts gives, so the
     * sync result has its own shape.
     */
    @POST("api/users/contacts/sync")
    suspend fun syncContacts(@Body req: ContactSyncRequest): ContactSyncResponse

    /**
     * Retrofit URL-encodes the q value, so spaces and non-ASCII text reach the server
     * percent-encoded without any escaping by the caller.
     */
    @GET("api/users/search")
    suspend fun searchUsers(@Query("q") query: String): List<UserDto>

    @GET("api/messages/search")
    suspend fun searchMessages(@Query("q") query: String): List<MessageDto>

    @GET("api/users/{id}")
    suspend fun getUser(@Path("id") id: Long): UserDto

    /**
     * With the default encoded = false, Retrofit percent-encodes the username, including any
     * slash, so it stays one path segment; a value of "." or ".." makes Retrofit throw
     * IllegalArgumentException before any request is sent.
     */
    @GET("api/users/by-username/{username}")
    suspend fun getUserByUsername(@Path("username") username: String): UserDto

    /**
     * Blocking and unblocking share one path, and the HTTP method alone (POST here, DELETE below)
     * picks the direction. The Map<String, Boolean> result expects a JSON object whose values are
     * all booleans.
     */
    @POST("api/users/{id}/block")
    suspend fun blockUser(@Path("id") userId: Long): Map<String, Boolean>

    @DELETE("api/users/{id}/block")
    suspend fun unblockUser(@Path("id") userId: Long): Map<String, Boolean>

    @GET("api/users/blocked")
    suspend fun getBlockedUsers(): List<UserDto>

    /**
     * Regular users file reports here; moderatorReports and moderatorResolveReport below act on
     * them.
     */
    @POST("api/reports")
    suspend fun report(@Body req: ReportRequest): Map<String, Boolean>

    /**
     * Returns the raw ResponseBody, so the caller must read and close it; this holds for every
     * ResponseBody method in this interface.
     */
    @GET("api/moderator/stats")
    suspend fun moderatorStats(): ResponseBody

    /**
     * The limit defaults to 100 and is always sent; pass a smaller value to shrink the list.
     */
    @GET("api/moderator/online")
    suspend fun moderatorOnline(@Query("limit") limit: Int = 100): ResponseBody

    /**
     * With no arguments this requests status=open&limit=100; other statuses must be passed
     * explicitly.
     */
    @GET("api/moderator/reports")
    suspend fun moderatorReports(
        @Query("status") status: String = "open",
        @Query("limit") limit: Int = 100,
    ): ResponseBody

    @POST("api/moderator/reports/{reportId}/resolve")
    suspend fun moderatorResolveReport(
        @Path("reportId") reportId: Long,
        @Body body: ModResolveReportRequest,
    ): ModOkResponse

    /**
     * Applying a sanction is a POST with a body, and clearing it is a DELETE on the same path
     * without one, so the server sees which sanction to lift only from the userId.
     */
    @POST("api/moderator/users/{userId}/sanction")
    suspend fun moderatorSanction(
        @Path("userId") userId: Long,
        @Body body: ModSanctionRequest,
    ): ModOkResponse

    @DELETE("api/moderator/users/{userId}/sanction")
    suspend fun moderatorClearSanction(@Path("userId") userId: Long): ModOkResponse

    @GET("api/moderator/sanctions")
    suspend fun moderatorSanctions(): ResponseBody

    /**
     * The adjustment travels in ModQpayBalanceRequest, and the reply is raw JSON rather than
     * ModOkResponse.
     */
    @POST("api/moderator/users/{userId}/qpay-balance")
    suspend fun moderatorAdjustQpay(
        @Path("userId") userId: Long,
        @Body body: ModQpayBalanceRequest,
    ): ResponseBody

    @GET("api/tv/catalog")
    suspend fun tvCatalog(): TvCatalogResponse

    /**
     * The country is always sent, "ru" by default, while group and q are left out of the URL when
     * null, so a call with no arguments requests only country=ru.
     */
    @GET("api/tv/channels")
    suspend fun tvChannels(
        @Query("country") country: String = "ru",
        @Query("group") group: String? = null,
        @Query("q") q: String? = null,
    ): TvChannelsResponse

    /**
     * Same raw-reply pattern as moderatorAdjustQpay, but with ModStarsBalanceRequest, so the two
     * balances are adjusted through separate endpoints.
     */
    @POST("api/moderator/users/{userId}/stars")
    suspend fun moderatorAdjustStars(
        @Path("userId") userId: Long,
        @Body body: ModStarsBalanceRequest,
    ): ResponseBody

    @POST("api/moderator/users/{userId}/entertainment")
    suspend fun moderatorSetEntertainment(
        @Path("userId") userId: Long,
        @Body body: ModEntertainmentRequest,
    ): ResponseBody

    /**
     * One announcement is sent here; moderatorAnnounceList, moderatorAnnounceStats and
     * moderatorAnnounceReplies read the results back later.
     */
    @POST("api/moderator/announce")
    suspend fun moderatorAnnounce(@Body body: ModAnnounceRequest): ModOkResponse

    @GET("api/moderator/audit")
    suspend fun moderatorAudit(@Query("limit") limit: Int = 100): ResponseBody

    @GET("api/moderator/search")
    suspend fun moderatorSearch(@Query("q") q: String): List<UserDto>

    /**
     * Offset-based paging: with the default limit of 150, the second page is offset=150, the third
     * offset=300. A null q is omitted, which lists users without a filter.
     */
    @GET("api/moderator/users")
    suspend fun moderatorListUsers(
        @Query("q") q: String? = null,
        @Query("limit") limit: Int = 150,
        @Query("offset") offset: Int = 0,
    ): List<UserDto>

    @GET("api/moderator/users/{userId}")
    suspend fun moderatorUserSummary(@Path("userId") userId: Long): ResponseBody

    @GET("api/moderator/users/{userId}/chats")
    suspend fun moderatorUserChats(@Path("userId") userId: Long): ResponseBody

    /**
     * The before cursor is left out when null, so the first request has no cursor; later pages
     * pass a message id as before.
     */
    @GET("api/moderator/users/{userId}/chats/{chatId}/messages")
    suspend fun moderatorMessages(
        @Path("userId") userId: Long,
        @Path("chatId") chatId: Long,
        @Query("before") before: Long? = null,
    ): ResponseBody

    /**
     * Unlike moderatorSearch, which returns typed users, message search returns raw JSON and caps
     * results at 50 by default.
     */
    @GET("api/moderator/messages/search")
    suspend fun moderatorSearchMessages(
        @Query("q") q: String,
        @Query("limit") limit: Int = 50,
    ): ResponseBody

    /**
     * Deletion is addressed by chat and message id only, with no user id, unlike
     * moderatorMessages, which reads the same messages through a user.
     */
    @DELETE("api/moderator/chats/{chatId}/messages/{messageId}")
    suspend fun moderatorDeleteMessage(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
    ): ModOkResponse

    @POST("api/moderator/broadcast")
    suspend fun moderatorBroadcast(@Body body: ModBroadcastRequest): ModOkResponse

    /**
     * The day string is sent exactly as given; its format is defined by the caller and server, not
     * here.
     */
    @GET("api/moderator/stats/day")
    suspend fun moderatorDayStats(@Query("day") day: String): ResponseBody

    @GET("api/moderator/stars/stats")
    suspend fun moderatorStarsStats(): ResponseBody

    /**
     * The period has no default and must always be given; the limit defaults to 250.
     */
    @GET("api/moderator/stats/active")
    suspend fun moderatorActiveUsers(
        @Query("period") period: String,
        @Query("limit") limit: Int = 250,
    ): ResponseBody

    /**
     * The platform is required, and the filter defaults to "outdated" unless the caller passes
     * another value.
     */
    @GET("api/moderator/stats/versions")
    suspend fun moderatorVersionStats(
        @Query("platform") platform: String,
        @Query("filter") filter: String = "outdated",
    ): ResponseBody

    // ── YandexMusic ──────────────────────────────────────────────────────────────

    @GET("api/ym/status")
    suspend fun ymStatus(): YmAuthStatusDto

    /**
     * A GET with no parameters; the YmAccessTokenDto comes from the server, not from anything the
     * client sends.
     */
    @GET("api/ym/access-token")
    suspend fun ymAccessToken(): YmAccessTokenDto

    @GET("api/ym/chart")
    suspend fun ymChart(): YmTrackListDto

    @GET("api/ym/likes")
    suspend fun ymLikes(): YmTrackListDto

    @GET("api/ym/home")
    suspend fun ymHome(): YmHomeDto

    /**
     * Unlinking is a DELETE on api/ym/auth and returns the same YmAuthStatusDto that ymStatus and
     * ymPollDevice return, so one status-handling path serves all three.
     */
    @DELETE("api/ym/auth")
    suspend fun ymUnlink(): YmAuthStatusDto

    /**
     * ymStartDevice opens the device sign-in and returns YmDeviceAuthDto; ymPollDevice then sends
     * a YmPollRequest and reports progress as YmAuthStatusDto. The poll needs whatever the start
     * call returned, so the start call comes first.
     */
    @POST("api/ym/auth/device")
    suspend fun ymStartDevice(): YmDeviceAuthDto

    @POST("api/ym/auth/poll")
    suspend fun ymPollDevice(@Body body: YmPollRequest): YmAuthStatusDto

    /**
     * The page defaults to 0 and is always sent, so a call without a page asks for page=0.
     */
    @GET("api/ym/search")
    suspend fun ymSearch(
        @Query("q") q: String,
        @Query("page") page: Int = 0,
    ): YmTrackListDto

    /**
     * All three selectors are nullable and omitted when null, so a call with none set sends no
     * query at all. This interface does not define which combination the server expects.
     */
    @GET("api/ym/playlist")
    suspend fun ymPlaylist(
        @Query("uid") uid: Long? = null,
        @Query("kind") kind: Long? = null,
        @Query("id") id: String? = null,
    ): YmTrackListDto

    /**
     * ymStream selects a track by a trackId query; ymSignStream sends a YmSignStreamRequest body
     * instead. Both produce a YmStreamDto.
     */
    @GET("api/ym/stream")
    suspend fun ymStream(@Query("trackId") trackId: String): YmStreamDto

    @POST("api/ym/sign-stream")
    suspend fun ymSignStream(@Body req: YmSignStreamRequest): YmStreamDto

    // ── YouTube ────────────────────────────────────────────────────────────────────

    @GET("api/yt/status")
    suspend fun ytStatus(): YtStatusResponse

    /**
     * Paging uses an opaque pageToken: null leaves it out for the first page, and later calls pass
     * the token back unchanged. The regionCode "RU" and limit 24 are always sent.
     */
    @GET("api/yt/popular")
    suspend fun ytPopular(
        @Query("regionCode") regionCode: String = "RU",
        @Query("categoryId") categoryId: String? = null,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 24,
    ): YtPageResponse

    /**
     * The defaults send regionCode=RU&mode=all&order=date&limit=24 alongside q, while duration,
     * channelId and pageToken appear only when non-null.
     */
    @GET("api/yt/search")
    suspend fun ytSearch(
        @Query("q") q: String,
        @Query("regionCode") regionCode: String = "RU",
        @Query("mode") mode: String = "all",
        @Query("order") order: String = "date",
        @Query("duration") duration: String? = null,
        @Query("channelId") channelId: String? = null,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 24,
    ): YtPageResponse

    /**
     * The q default is the empty string, not null, so a call without q still sends q= with no
     * value; only null would drop the parameter.
     */
    @GET("api/yt/live")
    suspend fun ytLive(
        @Query("regionCode") regionCode: String = "RU",
        @Query("q") q: String = "",
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 24,
    ): YtPageResponse

    /**
     * Returns a wrapper response rather than a bare video model, unlike the page-shaped lists
     * around it.
     */
    @GET("api/yt/video/{videoId}")
    suspend fun ytVideo(@Path("videoId") videoId: String): YtVideoWrapResponse

    @GET("api/yt/playlist/{playlistId}")
    suspend fun ytPlaylist(
        @Path("playlistId") playlistId: String,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 24,
    ): YtPageResponse

    @GET("api/yt/channel/{channelId}")
    suspend fun ytChannel(
        @Path("channelId") channelId: String,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 24,
    ): YtPageResponse

    /**
     * Comments default to 20 per page, unlike the 24 used by the video lists.
     */
    @GET("api/yt/comments/{videoId}")
    suspend fun ytComments(
        @Path("videoId") videoId: String,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 20,
    ): YtCommentsResponse

    /**
     * Replies share the video path and require parentId as a query, so the caller needs a
     * top-level comment id from ytComments first.
     */
    @GET("api/yt/comments/{videoId}/replies")
    suspend fun ytCommentReplies(
        @Path("videoId") videoId: String,
        @Query("parentId") parentId: String,
        @Query("pageToken") pageToken: String? = null,
        @Query("limit") limit: Int = 20,
    ): YtCommentsResponse

    /**
     * The only YouTube list call here without a pageToken, so it returns a single page capped by
     * limit.
     */
    @GET("api/yt/related/{videoId}")
    suspend fun ytRelated(
        @Path("videoId") videoId: String,
        @Query("limit") limit: Int = 20,
    ): YtPageResponse

    // ── /clips ──────────────────────────────────────────────────────────────────
    @GET("api/clips/feed")
    suspend fun clipsFeed(
        @Query("service") service: String,
        @Query("rubric") rubric: String,
        @Query("limit") limit: Int = 40,
        @Query("refresh") refresh: Boolean = false,
    ): ClipsFeedResponse

    @GET("api/clips/catalog")
    suspend fun clipsCatalog(): ClipsCatalogResponse

    /**
     * The reply is a StatusDto, the same type createStatus returns, so the converted clip can be
     * handled like any new status.
     */
    @POST("api/clips/to-status")
    suspend fun clipToStatus(@Body req: ClipToStatusRequest): StatusDto

    @GET("api/gifts/catalog")
    suspend fun giftCatalog(): List<GiftCatalogItemDto>

    @POST("api/gifts/send")
    suspend fun sendGift(@Body req: SendGiftRequest): SendGiftResponse

    /**
     * All three stars calls return StarsPurchaseDto, so purchasing a preset amount, a custom
     * amount and gifting share one result type.
     */
    @POST("api/stars/purchase")
    suspend fun starsPurchase(@Body req: StarsPurchaseRequest): StarsPurchaseDto

    @POST("api/stars/purchase-custom")
    suspend fun starsPurchaseCustom(@Body req: StarsPurchaseCustomRequest): StarsPurchaseDto

    @POST("api/stars/gift")
    suspend fun starsGift(@Body req: StarsGiftRequest): StarsPurchaseDto

    /**
     * The ledger defaults to 50 entries and is always sent with a limit.
     */
    @GET("api/stars/ledger")
    suspend fun getStarsLedger(@Query("limit") limit: Int = 50): StarsLedgerResponse

    @GET("api/gifts/me")
    suspend fun myGifts(): UserGiftsResponse

    /**
     * Pinning returns the full UserGiftsResponse, the same shape as myGifts, so the caller can
     * replace its gift list from this reply.
     */
    @PUT("api/gifts/pin")
    suspend fun pinGift(@Body req: PinGiftRequest): UserGiftsResponse

    @GET("api/gifts/users/{userId}")
    suspend fun userGifts(@Path("userId") userId: Long): UserGiftsResponse

    @GET("api/gifts/users/{userId}/showcase")
    suspend fun giftProfileShowcase(@Path("userId") userId: Long): GiftProfileShowcaseDto

    /**
     * A POST is used for a batch read so the list of requested users travels in the body rather
     * than the URL. batchProfileStyles below follows the same pattern.
     */
    @POST("api/gifts/pinned/batch")
    suspend fun batchPinnedGifts(@Body req: GiftPinnedBatchRequest): GiftPinnedBatchResponse

    @GET("api/profile-style")
    suspend fun getProfileStyle(): ProfileStyleDto

    /**
     * PUT on the same path getProfileStyle reads, returning the updated style.
     */
    @PUT("api/profile-style")
    suspend fun updateProfileStyle(@Body req: UpdateProfileStyleRequest): ProfileStyleDto

    @POST("api/profile-style/batch")
    suspend fun batchProfileStyles(@Body req: ProfileStyleBatchRequest): ProfileStyleBatchResponse

    @GET("api/profile-style/shop")
    suspend fun cosmeticShop(): CosmeticShopDto

    /**
     * Buying returns its own CosmeticShopBuyResponse, not a refreshed CosmeticShopDto, so the shop
     * view must be updated separately.
     */
    @POST("api/profile-style/shop/buy")
    suspend fun buyCosmeticFrame(@Body req: CosmeticShopBuyRequest): CosmeticShopBuyResponse

    @Multipart
    @POST("api/profile-music/me/upload")
    suspend fun uploadProfileMusic(
        @Part file: MultipartBody.Part,
    ): ProfileMusicDto

    /**
     * Chunked-style alternative to uploadProfileMusic: start a session, or resume it through
     * activeProfileMusicUploadSession, then call completeProfileMusicUpload with that session's
     * uploadId, which returns the same ProfileMusicDto as the single-request upload.
     */
    @POST("api/profile-music/me/upload/session")
    suspend fun startProfileMusicUploadSession(
        @Body req: ProfileMusicUploadSessionRequest,
    ): ProfileMusicUploadSessionDto

    @GET("api/profile-music/me/upload/session")
    suspend fun activeProfileMusicUploadSession(): ProfileMusicUploadSessionDto

    /**
     * The uploadId is percent-encoded as one path segment, and the call sends no body.
     */
    @POST("api/profile-music/me/upload/session/{uploadId}/complete")
    suspend fun completeProfileMusicUpload(
        @Path("uploadId") uploadId: String,
    ): ProfileMusicDto

    @GET("api/profile-music/me")
    suspend fun myProfileMusic(): ProfileMusicDto

    @DELETE("api/profile-music/me")
    suspend fun deleteProfileMusic(): SimpleOkResponse

    /**
     * Reads another user's track by id; myProfileMusic and deleteProfileMusic act only on the
     * signed-in user through the me path.
     */
    @GET("api/profile-music/{userId}")
    suspend fun profileMusic(@Path("userId") userId: Long): ProfileMusicDto

    @Multipart
    @POST("api/profile-style/cover")
    suspend fun uploadProfileCover(
        @Part file: MultipartBody.Part?,
    ): ProfileStyleDto

    @DELETE("api/profile-style/cover")
    suspend fun deleteProfileCover(): ProfileStyleDto

    @GET("api/gallery/me")
    suspend fun myGallery(): ProfileGalleryDto

    @GET("api/gallery/users/{userId}")
    suspend fun userGallery(@Path("userId") userId: Long): ProfileGalleryDto

    /**
     * The reply is only the new ProfileGalleryPhotoDto, not the whole gallery, so callers merge it
     * into any gallery they already hold.
     */
    @Multipart
    @POST("api/gallery/me/photos/upload")
    suspend fun uploadGalleryPhoto(
        @Part file: MultipartBody.Part,
    ): ProfileGalleryPhotoDto

    @DELETE("api/gallery/me/photos/{photoId}")
    suspend fun deleteGalleryPhoto(@Path("photoId") photoId: Long): SimpleOkResponse

    /**
     * Unlike the upload, a privacy change returns the entire ProfileGalleryDto.
     */
    @PUT("api/gallery/me/privacy")
    suspend fun updateGalleryPrivacy(@Body req: UpdateGalleryPrivacyRequest): ProfileGalleryDto

    @POST("api/gallery/photos/{photoId}/like")
    suspend fun likeGalleryPhoto(@Path("photoId") photoId: Long): GalleryLikeResponse

    @GET("api/gallery/photos/{photoId}/comments")
    suspend fun galleryComments(@Path("photoId") photoId: Long): List<GalleryCommentDto>

    /**
     * Comments are created under the photo path, but deleteGalleryComment addresses a comment by
     * its own id alone.
     */
    @POST("api/gallery/photos/{photoId}/comments")
    suspend fun addGalleryComment(
        @Path("photoId") photoId: Long,
        @Body req: CreateGalleryCommentRequest,
    ): GalleryCommentDto

    @DELETE("api/gallery/comments/{commentId}")
    suspend fun deleteGalleryComment(@Path("commentId") commentId: Long): SimpleOkResponse

    @GET("api/profile-showcase/me")
    suspend fun myShowcase(): ProfileShowcaseDto

    @PUT("api/profile-showcase/me")
    suspend fun updateShowcase(@Body req: UpdateProfileShowcaseRequest): ProfileShowcaseDto

    /**
     * The reply is a flat Map<String, String>; this interface does not fix which keys it contains.
     */
    @Multipart
    @POST("api/profile-showcase/me/photo/upload")
    suspend fun uploadShowcasePhoto(@Part file: MultipartBody.Part): Map<String, String>

    @GET("api/profile-showcase/users/{userId}")
    suspend fun userShowcase(@Path("userId") userId: Long): ProfileShowcaseDto

    @GET("api/stickers/packs")
    suspend fun getStickerPacks(): List<StickerPackDto>

    @GET("api/status-music")
    suspend fun statusMusicPack(): StatusMusicPackDto

    /**
     * Uploads a single track and returns it as a StatusMusicTrackDto; statusMusicPack reads the
     * available set.
     */
    @Multipart
    @POST("api/status-music/upload")
    suspend fun uploadStatusMusic(@Part file: MultipartBody.Part): StatusMusicTrackDto

    @GET("api/gifs/search")
    suspend fun gifSearch(
        @Query("q") q: String,
        @Query("limit") limit: Int = 24,
    ): List<GifDto>

    @GET("api/chats")
    suspend fun getChats(): List<ChatDto>

    @GET("api/chats/{id}")
    suspend fun getChat(@Path("id") chatId: Long): ChatDto

    @POST("api/chats")
    suspend fun createChat(@Body req: CreateChatRequest): ChatDto

    /**
     * The before cursor is omitted when null, so the first load has no cursor and older pages pass
     * a message id.
     */
    @GET("api/chats/{id}/messages")
    suspend fun getMessages(
        @Path("id") chatId: Long,
        @Query("before") before: Long? = null,
    ): List<MessageDto>

    @POST("api/chats/{id}/messages")
    suspend fun sendMessage(
        @Path("id") chatId: Long,
        @Body req: SendMessageRequest,
    ): MessageDto

    /**
     * Reacting, editing, opening a view-once message, voting and syncing payment status each
     * return the updated MessageDto, so the caller can swap the message in place.
     */
    @POST("api/chats/{id}/messages/{messageId}/react")
    suspend fun reactMessage(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body req: SetReactionRequest,
    ): MessageDto

    @PUT("api/chats/{id}/messages/{messageId}")
    suspend fun editMessage(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body req: EditMessageRequest,
    ): MessageDto

    /**
     * forEveryone defaults to true, so a caller deleting a message only for itself must pass false
     * explicitly, which sends forEveryone=false.
     */
    @DELETE("api/chats/{id}/messages/{messageId}")
    suspend fun deleteMessage(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
        @Query("forEveryone") forEveryone: Boolean = true,
    ): Map<String, Boolean>

    @POST("api/chats/{id}/messages/{messageId}/view-once")
    suspend fun openViewOnce(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
    ): MessageDto

    @POST("api/chats/{id}/messages/{messageId}/poll/vote")
    suspend fun votePoll(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body req: VotePollRequest,
    ): MessageDto

    @POST("api/chats/{chatId}/messages/{messageId}/qpay-status")
    suspend fun syncQpayMessageStatus(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body req: QpayStatusSyncRequest,
    ): MessageDto

    @POST("api/chats/{id}/forward")
    suspend fun forwardMessage(
        @Path("id") chatId: Long,
        @Body req: ForwardMessageRequest,
    ): MessageDto

    /**
     * Pinning a message returns the whole ChatDto, not a MessageDto, since the pin belongs to the
     * chat.
     */
    @PUT("api/chats/{id}/message-pin")
    suspend fun pinMessage(
        @Path("id") chatId: Long,
        @Body req: PinMessageRequest,
    ): ChatDto

    @POST("api/chats/{id}/presence")
    suspend fun sendChatPresence(
        @Path("id") chatId: Long,
        @Body body: ChatPresenceRequest,
    ): Map<String, Boolean>

    @GET("api/chats/{id}/messages/{messageId}/readers")
    suspend fun getMessageReaders(
        @Path("id") chatId: Long,
        @Path("messageId") messageId: Long,
    ): List<UserDto>

    /**
     * The body is a JSON object with long values whose keys the caller chooses, and the Unit
     * return means Retrofit discards whatever the server sends back.
     */
    @POST("api/chats/{id}/read")
    suspend fun markRead(
        @Path("id") chatId: Long,
        @Body body: Map<String, Long>,
    )

    /**
     * The thumb, width and height parts are optional; Retrofit drops any that are null. The width
     * and height parts take their names from the annotation, so the caller passes only a
     * RequestBody, such as the text 1280.
     */
    @Multipart
    @POST("api/chats/media")
    suspend fun uploadChatMedia(
        @Part file: MultipartBody.Part,
        @Part thumb: MultipartBody.Part? = null,
        @Part("width") width: RequestBody? = null,
        @Part("height") height: RequestBody? = null,
    ): MediaUploadResponse

    /**
     * Favorites upload media through their own endpoint and return FavoriteMediaUploadResponse
     * instead of the MediaUploadResponse used for chats.
     */
    @Multipart
    @POST("api/favorites/media")
    suspend fun uploadFavoriteMedia(
        @Part file: MultipartBody.Part,
    ): FavoriteMediaUploadResponse

    /**
     * The target url is sent as an encoded query value and not fetched by the client;
     * fetchEntityPreview returns the same LinkPreviewDto for free text.
     */
    @GET("api/link-preview")
    suspend fun fetchLinkPreview(@Query("url") url: String): LinkPreviewDto

    /**
     * The reply type is MediaUploadResponse, the same as uploadChatMedia, so an ingested GIF is
     * represented like uploaded chat media.
     */
    @POST("api/gifs/ingest")
    suspend fun gifIngest(@Body req: GifIngestRequest): MediaUploadResponse

    @GET("api/gifs/trending")
    suspend fun gifTrending(@Query("limit") limit: Int = 24): List<GifDto>

    @GET("api/app/version")
    suspend fun getAppVersion(): AppVersionDto

    /**
     * Returns an ordinary ChatDto, so the support chat can go through the same message calls as
     * any other chat id.
     */
    @GET("api/support/chat")
    suspend fun getSupportChat(): ChatDto

    @GET("api/statuses")
    suspend fun getStatuses(): List<StatusDto>

    @GET("api/statuses/me")
    suspend fun getMyStatuses(): List<StatusDto>

    @GET("api/statuses/user/{userId}")
    suspend fun getUserStatuses(@Path("userId") userId: Long): List<StatusDto>

    @POST("api/statuses")
    suspend fun createStatus(@Body req: CreateStatusRequest): StatusDto

    /**
     * compose and the plain createStatus take different request types but both return a StatusDto.
     */
    @POST("api/statuses/compose")
    suspend fun composeStatusVideo(@Body req: StatusComposeRequest): StatusDto

    @DELETE("api/statuses/{id}")
    suspend fun deleteStatus(@Path("id") statusId: Long): Map<String, Boolean>

    /**
     * Recording a view returns only a small StatusViewOk; the viewer list comes from
     * getStatusViewers.
     */
    @POST("api/statuses/{id}/view")
    suspend fun viewStatus(@Path("id") statusId: Long): StatusViewOk

    @GET("api/statuses/{id}/viewers")
    suspend fun getStatusViewers(@Path("id") statusId: Long): StatusViewersResponse

    @POST("api/statuses/{id}/like")
    suspend fun likeStatus(@Path("id") statusId: Long): StatusLikeResponse

    @GET("api/statuses/{id}/comments")
    suspend fun getStatusComments(@Path("id") statusId: Long): List<StatusCommentDto>

    @POST("api/statuses/{id}/comments")
    suspend fun addStatusComment(
        @Path("id") statusId: Long,
        @Body req: CreateStatusCommentRequest,
    ): StatusCommentDto

    /**
     * Replying returns its own StatusReplyResponse, unlike comments, which return the created
     * StatusCommentDto.
     */
    @POST("api/statuses/{id}/reply")
    suspend fun replyToStatus(
        @Path("id") statusId: Long,
        @Body req: StatusReplyRequest,
    ): StatusReplyResponse

    @Multipart
    @POST("api/statuses/media")
    suspend fun uploadStatusMedia(
        @Part file: MultipartBody.Part,
    ): MediaUploadResponse

    @GET("api/chats/{chatId}/messages/{messageId}/comments")
    suspend fun getMessageComments(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
    ): List<MessageCommentDto>

    /**
     * Many message ids travel as a single ids string rather than repeated parameters; the caller
     * builds that string.
     */
    @GET("api/chats/{chatId}/message-comments/preview")
    suspend fun getMessageCommentPreviews(
        @Path("chatId") chatId: Long,
        @Query("ids") ids: String,
    ): MessageCommentsPreviewResponse

    @POST("api/chats/{chatId}/messages/{messageId}/comments")
    suspend fun addMessageComment(
        @Path("chatId") chatId: Long,
        @Path("messageId") messageId: Long,
        @Body req: CreateMessageCommentRequest,
    ): MessageCommentDto

    /**
     * Comments are deleted by their own id on a top-level path, without the chat or message id
     * used to create them.
     */
    @DELETE("api/message-comments/{commentId}")
    suspend fun deleteMessageComment(@Path("commentId") commentId: Long): Map<String, Boolean>

    @Multipart
    @POST("api/chats/{id}/avatar")
    suspend fun uploadGroupAvatar(
        @Path("id") chatId: Long,
        @Part file: MultipartBody.Part,
    ): ChatDto

    /**
     * The part is nullable, and Retrofit omits a null part from the multipart body.
     */
    @Multipart
    @POST("api/users/me/avatar")
    suspend fun uploadAvatar(@Part file: MultipartBody.Part?): UserDto

    /**
     * Clearing history, deleting and leaving are separate POSTs; only deleteChat takes a body,
     * DeleteChatRequest.
     */
    @POST("api/chats/{id}/clear")
    suspend fun clearChatHistory(@Path("id") chatId: Long): Map<String, Boolean>

    @POST("api/chats/{id}/delete")
    suspend fun deleteChat(
        @Path("id") chatId: Long,
        @Body req: DeleteChatRequest,
    ): Map<String, Boolean>

    @POST("api/chats/{id}/leave")
    suspend fun leaveChat(@Path("id") chatId: Long): Map<String, Boolean>

    /**
     * Pin and archive flags are set by PUT with a request body, and each returns SimpleOkResponse
     * rather than an updated chat.
     */
    @PUT("api/chats/{id}/pinned")
    suspend fun setChatPinned(@Path("id") chatId: Long, @Body req: SetPinnedRequest): SimpleOkResponse

    @PUT("api/chats/{id}/archived")
    suspend fun setChatArchived(@Path("id") chatId: Long, @Body req: SetArchivedRequest): SimpleOkResponse

    @HTTP(method = "DELETE", path = "api/users/me", hasBody = true)
    suspend fun deleteAccount(@Body req: DeleteAccountRequest): SimpleOkResponse

    @POST("api/chats/{id}/mute")
    suspend fun muteChat(@Path("id") chatId: Long, @Body req: MuteChatRequest): Map<String, Boolean>

    /**
     * The draft and canary calls all return raw ResponseBody, and the canary ids are strings
     * placed in the path.
     */
    @GET("api/apk/draft")
    suspend fun apkDraft(): ResponseBody

    @POST("api/apk/draft/build")
    suspend fun apkDraftBuild(): ResponseBody

    @POST("api/apk/draft/clear")
    suspend fun apkDraftClear(): ResponseBody

    @POST("api/apk/canary/{id}/approve")
    suspend fun approveApkCanary(@Path("id") id: String): ResponseBody

    @POST("api/apk/canary/{id}/reject")
    suspend fun rejectApkCanary(@Path("id") id: String): ResponseBody

    @POST("api/pwa/canary/{id}/approve")
    suspend fun approvePwaCanary(@Path("id") id: String): ResponseBody

    @POST("api/pwa/canary/{id}/reject")
    suspend fun rejectPwaCanary(@Path("id") id: String): ResponseBody

    /**
     * Role changes, member removal and group updates address the chat and member by id; addMembers
     * and updateGroup return the updated ChatDto, while the others return only a boolean map.
     */
    @PUT("api/chats/{id}/members/{memberId}/role")
    suspend fun setMemberRole(
        @Path("id") chatId: Long,
        @Path("memberId") memberId: Long,
        @Body req: SetRoleRequest,
    ): Map<String, Boolean>

    @POST("api/chats/{id}/members")
    suspend fun addMembers(@Path("id") chatId: Long, @Body req: AddMembersRequest): ChatDto

    @DELETE("api/chats/{id}/members/{memberId}")
    suspend fun removeMember(@Path("id") chatId: Long, @Path("memberId") memberId: Long): Map<String, Boolean>

    @PUT("api/chats/{id}")
    suspend fun updateGroup(@Path("id") chatId: Long, @Body req: UpdateGroupRequest): ChatDto

    /**
     * Publishing uses PUT on the caller's own key, while getPublicKey reads any user's key by id.
     */
    @PUT("api/crypto/public-key")
    suspend fun upsertPublicKey(@Body req: UpsertPublicKeyRequest): Map<String, Boolean>

    @GET("api/crypto/public-key/{userId}")
    suspend fun getPublicKey(@Path("userId") userId: Long): PublicKeyDto

    // ── GroupCalls ────────────────────────────────────────────────────────────────

    @POST("api/group-calls")
    suspend fun createGroupCall(@Body req: CreateGroupCallRequest): GroupCallDto

    @POST("api/group-calls/{id}/join")
    suspend fun joinGroupCall(@Path("id") callId: Long): GroupCallDto

    @POST("api/group-calls/{id}/leave")
    suspend fun leaveGroupCall(@Path("id") callId: Long): Map<String, Boolean>

    @POST("api/group-calls/{id}/end")
    suspend fun endGroupCall(@Path("id") callId: Long): Map<String, Boolean>

    @POST("api/group-calls/{id}/signal")
    suspend fun groupCallSignal(@Path("id") callId: Long, @Body req: GroupCallSignalRequest): Map<String, Boolean>

    // ── Devices / Push ────────────────────────────────────────────────────────────

    @POST("api/devices/token")
    suspend fun registerDeviceToken(@Body req: DeviceTokenRequest): Map<String, Boolean>

    @HTTP(method = "DELETE", path = "api/devices/token", hasBody = true)
    suspend fun removeDeviceToken(@Body req: DeviceTokenRequest): Map<String, Boolean>

    // ── Calls ─────────────────────────────────────────────────────────────────────

    @POST("api/calls")
    suspend fun startCall(@Body req: StartCallRequest): CallDto

    /**
     * History defaults to 100 entries and is always sent with a limit.
     */
    @GET("api/calls/history")
    suspend fun getCallHistory(@Query("limit") limit: Int = 100): CallHistoryResponse

    @GET("api/calls/{id}")
    suspend fun getCall(@Path("id") callId: Long): CallDto

    /**
     * Answering sends a CallSignalRequest, while decline and end send no body; all three return
     * the updated CallDto.
     */
    @POST("api/calls/{id}/answer")
    suspend fun answerCall(@Path("id") callId: Long, @Body req: CallSignalRequest): CallDto

    @POST("api/calls/{id}/decline")
    suspend fun declineCall(@Path("id") callId: Long): CallDto

    @POST("api/calls/{id}/end")
    suspend fun endCall(@Path("id") callId: Long): CallDto

    /**
     * The heartbeat is a bodiless POST that returns only a boolean map.
     */
    @POST("api/calls/{id}/heartbeat")
    suspend fun callHeartbeat(@Path("id") callId: Long): Map<String, Boolean>

    @GET("api/calls/ice-servers")
    suspend fun getIceServers(): IceServersResponse

    /**
     * SDP and ICE exchange are separate POSTs on the call, each returning only a boolean map.
     */
    @POST("api/calls/{id}/sdp")
    suspend fun sendCallSdp(@Path("id") callId: Long, @Body req: CallSdpRequest): Map<String, Boolean>

    @POST("api/calls/{id}/ice")
    suspend fun sendIce(@Path("id") callId: Long, @Body req: CallIceRequest): Map<String, Boolean>

    // ── Games (Durak) ─────────────────────────────────────────────────────────────
    @POST("api/games/durak/invite")
    suspend fun durakInvite(@Body req: DurakInviteRequest): DurakInviteResponse

    @POST("api/games/durak/{roomId}/join")
    suspend fun durakJoin(@Path("roomId") roomId: String): JsonObject

    @POST("api/games/durak/{roomId}/accept")
    suspend fun durakAccept(@Path("roomId") roomId: String): JsonObject

    @POST("api/games/durak/{roomId}/decline")
    suspend fun durakDecline(@Path("roomId") roomId: String): JsonObject

    @POST("api/games/durak/{roomId}/start")
    suspend fun durakStart(@Path("roomId") roomId: String): JsonObject

    @GET("api/games/durak/{roomId}")
    suspend fun durakState(@Path("roomId") roomId: String): JsonObject

    @POST("api/games/durak/{roomId}/action")
    suspend fun durakAction(@Path("roomId") roomId: String, @Body req: DurakActionRequest): JsonObject

    // ── Sessions ──────────────────────────────────────────────────────────────────

    @GET("api/sessions")
    suspend fun getSessions(): List<SessionDto>

    /**
     * Revoking one session takes a RevokeSessionRequest, while end-others needs no body and
     * returns SimpleOkResponse.
     */
    @POST("api/sessions/revoke")
    suspend fun revokeSession(@Body req: RevokeSessionRequest): Map<String, Boolean>

    @POST("api/sessions/end-others")
    suspend fun terminateOtherSessions(): SimpleOkResponse

    // Tools
    @POST("api/tools/translate")
    suspend fun toolsTranslate(@Body body: Map<String, String>): kotlinx.serialization.json.JsonObject

    /**
     * Every location parameter is nullable and left out when null, so passing only lat and lon
     * sends lat and lon without q.
     */
    @GET("api/tools/weather")
    suspend fun toolsWeather(@Query("q") q: String? = null, @Query("lat") lat: Double? = null, @Query("lon") lon: Double? = null): kotlinx.serialization.json.JsonObject

    /**
     * The lang is always sent and defaults to "ru".
     */
    @GET("api/tools/wikipedia")
    suspend fun toolsWikipedia(@Query("q") q: String, @Query("lang") lang: String = "ru"): kotlinx.serialization.json.JsonObject

    @GET("api/tools/osm-embed")
    suspend fun toolsOsmEmbed(@Query("q") q: String): kotlinx.serialization.json.JsonObject

    @GET("api/entity-preview")
    suspend fun fetchEntityPreview(@Query("q") q: String): LinkPreviewDto

    /**
     * The default symbols string is sent as one comma-separated symbols value, and base defaults
     * to "USD".
     */
    @GET("api/tools/fx")
    suspend fun toolsFx(@Query("base") base: String = "USD", @Query("symbols") symbols: String = "RUB,EUR,CNY,GBP,JPY,TRY,KZT,AED,CHF,UAH"): kotlinx.serialization.json.JsonObject

    @GET("api/favorites")
    suspend fun getFavorites(): List<FavoriteDto>

    /**
     * Pinning a favorite is a POST carrying a PinFavoriteRequest and returns the updated
     * FavoriteDto, unlike the PUT used for chat pinning.
     */
    @POST("api/favorites/{id}/pin")
    suspend fun pinFavorite(@Path("id") id: Long, @Body req: PinFavoriteRequest): FavoriteDto

    @POST("api/favorites")
    suspend fun createFavorite(@Body req: CreateFavoriteRequest): FavoriteDto

    @PUT("api/favorites/{id}")
    suspend fun updateFavorite(@Path("id") id: Long, @Body req: UpdateFavoriteRequest): FavoriteDto

    @DELETE("api/favorites/{id}")
    suspend fun deleteFavorite(@Path("id") id: Long): Map<String, Boolean>

    @GET("api/folders")
    suspend fun getFolders(): List<ChatFolderDto>

    /**
     * Creating and updating a folder return the resulting ChatFolderDto, while deleting returns
     * only a boolean map.
     */
    @POST("api/folders")
    suspend fun createFolder(@Body req: CreateFolderRequest): ChatFolderDto

    @PUT("api/folders/{id}")
    suspend fun updateFolder(@Path("id") folderId: Long, @Body req: UpdateFolderRequest): ChatFolderDto

    @DELETE("api/folders/{id}")
    suspend fun deleteFolder(@Path("id") folderId: Long): Map<String, Boolean>

    /**
     * A channel can be looked up by slug or by invite token; both return a ChannelPreviewDto, and
     * the slug or token is percent-encoded as one path segment.
     */
    @GET("api/channels/by-slug/{slug}")
    suspend fun getChannelBySlug(@Path("slug") slug: String): ChannelPreviewDto

    @GET("api/channels/by-invite/{token}")
    suspend fun getChannelByInviteToken(@Path("token") token: String): ChannelPreviewDto

    /**
     * Joining sends the token in the body and returns a full ChatDto.
     */
    @POST("api/channels/join")
    suspend fun joinChannel(@Body req: JoinByTokenRequest): ChatDto

    @PUT("api/channels/{id}/slug")
    suspend fun setChannelSlug(@Path("id") chatId: Long, @Body req: SetChannelSlugRequest): ChatDto

    @PUT("api/channels/{id}/description")
    suspend fun setChannelDescription(@Path("id") chatId: Long, @Body req: SetChannelDescriptionRequest): ChatDto

    /**
     * Rotating issues a new InviteLinkDto; the reply does not show whether earlier tokens still
     * work.
     */
    @POST("api/channels/{id}/rotate-invite")
    suspend fun rotateInviteToken(@Path("id") chatId: Long): InviteLinkDto

    /**
     * purchase-kassly starts a purchase and kassly/complete finishes it, both returning
     * StarsKasslyPurchaseDto.
     */
    @POST("api/stars/purchase-kassly")
    suspend fun starsPurchaseKassly(@Body req: StarsKasslyPurchaseRequest): StarsKasslyPurchaseDto

    @POST("api/stars/kassly/complete")
    suspend fun starsKasslyComplete(@Body req: StarsKasslyCompleteRequest): StarsKasslyPurchaseDto

    @GET("api/stars/pay-methods")
    suspend fun starsPayMethods(): StarsPayMethodsDto

    @GET("api/stars/me")
    suspend fun getStarsMe(): StarsMeDto

    /**
     * A bodiless POST, so Retrofit sends an empty request body; the ticket comes back in
     * QpaySsoTicketResponse.
     */
    @POST("api/qpay/sso-ticket")
    suspend fun qpaySsoTicket(): QpaySsoTicketResponse

    @GET("api/qubi/features")
    suspend fun qubiFeatures(): ResponseBody

    @POST("api/qubi/mode")
    suspend fun qubiMode(@Body body: QubiModeRequest): ResponseBody

    @POST("api/qubi/feedback")
    suspend fun qubiFeedback(@Body body: QubiFeedbackRequest): ResponseBody

    @GET("api/moderator/qubi/features")
    suspend fun moderatorQubiFeatures(): ResponseBody

    /**
     * The body is a raw RequestBody that Retrofit passes through without a converter, so the
     * caller must set its content and media type.
     */
    @PUT("api/moderator/qubi/features")
    suspend fun moderatorSetQubiFeatures(@Body body: RequestBody): ResponseBody

    @POST("api/moderator/qubi/trial")
    suspend fun moderatorQubiTrial(@Body body: RequestBody): ResponseBody

    @GET("api/moderator/announce/list")
    suspend fun moderatorAnnounceList(): ResponseBody

    @GET("api/moderator/announce/stats")
    suspend fun moderatorAnnounceStats(): ResponseBody

    /**
     * The announcement id is a string path segment; replies come back as raw JSON.
     */
    @GET("api/moderator/announce/{id}/replies")
    suspend fun moderatorAnnounceReplies(@Path("id") id: String): ResponseBody

    /**
     * pending returns a typed AnnouncementPendingResponse; ack returns ModOkResponse and reply
     * returns raw JSON.
     */
    @GET("api/announcements/pending")
    suspend fun announcementPending(): AnnouncementPendingResponse

    @POST("api/announcements/ack")
    suspend fun announcementAck(@Body body: AnnouncementAckRequest): ModOkResponse

    @POST("api/announcements/reply")
    suspend fun announcementReply(@Body body: AnnouncementReplyRequest): ResponseBody
}
