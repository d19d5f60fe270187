package com.briverix.theglorioussons.di

import com.briverix.theglorioussons.ui.chat.ChatViewModel
import com.briverix.theglorioussons.ui.chat.channel.ChannelsListViewModel
import com.briverix.theglorioussons.ui.chat.conversation.ConversationViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.CreateGroupChatViewModel
import com.briverix.theglorioussons.ui.chat.groupchat.edit.EditGroupChatViewModel
import com.briverix.theglorioussons.ui.chat.newchat.NewChatViewModel
import com.briverix.theglorioussons.ui.detail.ContentDetailsViewModel
import com.briverix.theglorioussons.ui.imagezoom.ImageZoomViewModel
import com.briverix.theglorioussons.ui.login.LoginViewModel
import com.briverix.theglorioussons.ui.main.MainViewModel
import com.briverix.theglorioussons.ui.main.collection.album.AlbumsViewModel
import com.briverix.theglorioussons.ui.main.collection.concert.ConcertsViewModel
import com.briverix.theglorioussons.ui.main.collection.memorabilia.MemorabiliaViewModel
import com.briverix.theglorioussons.ui.main.collection.memorabilia.detail.MemorabiliaDetailsViewModel
import com.briverix.theglorioussons.ui.main.collection.merch.MerchViewModel
import com.briverix.theglorioussons.ui.main.collection.reward.RewardsViewModel
import com.briverix.theglorioussons.ui.main.collection.stamp.StampsViewModel
import com.briverix.theglorioussons.ui.main.event.EventsViewModel
import com.briverix.theglorioussons.ui.main.event.detail.EventDetailsViewModel
import com.briverix.theglorioussons.ui.main.live.LiveEventChatViewModel
import com.briverix.theglorioussons.ui.main.media.MediaViewModel
import com.briverix.theglorioussons.ui.main.mediaplayer.MediaPlayerViewModel
import com.briverix.theglorioussons.ui.premium.PremiumViewModel
import com.briverix.theglorioussons.ui.profile.edit.ProfileViewModel
import com.briverix.theglorioussons.ui.profile.passbook.PassbookViewModel
import com.briverix.theglorioussons.ui.publicprofile.PublicProfileViewModel
import com.briverix.theglorioussons.ui.scanner.QRScannerViewModel
import com.briverix.theglorioussons.ui.search.SearchViewModel
import com.briverix.theglorioussons.ui.selection.album.AlbumSelectionViewModel
import com.briverix.theglorioussons.ui.selection.concert.ConcertSelectionViewModel
import com.briverix.theglorioussons.ui.splash.SplashViewModel

import org.koin.androidx.viewmodel.dsl.setIsViewModel
import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.Options
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope
import org.koin.core.module.Module

/** Registers every screen's view model in the module as a Koin factory definition. */
internal object ViewModelModuleDefinitions : Function1<Module, Unit> {
  /**
   * Each view model is registered in two steps: a builder lambda, then a definition object that
   * carries it. The same pattern repeats for every screen, so a new view model needs both steps
   * and must copy all four calls on the definition.
   */
  override fun invoke(module: Module): Unit {
    // Each builder is the screen's own *ViewModelDefinition, which fills every constructor
    // parameter by type.
    val splashViewModelFunction: Function2<Scope, DefinitionParameters, SplashViewModel> = SplashViewModelDefinition
    // Both the qualifier and the scope name are null, so the class itself is the only key. A
    // second definition for SplashViewModel in any loaded module would clash with this one instead
    // of sitting beside it.
    BeanDefinition<SplashViewModel>(null, null, SplashViewModel::class).let {
      // Without a definition lambda, resolving this type has nothing to build, so the lambda must
      // be attached before the definition is used.
      it.definition = splashViewModelFunction
      // Factory gives every lookup a fresh instance. Koin keeps no copy, so how long the instance
      // lives is decided by the Android ViewModelStore that receives it, not by Koin.
      it.kind = Kind.Factory
      // The first flag keeps the view model from being built when Koin starts. A missing
      // dependency therefore only shows up as a resolution error when the screen first asks for
      // it. The second flag refuses overrides, so a duplicate registration of this type fails when
      // the modules load rather than silently replacing it.
      module.declareDefinition(it, Options(false, false))
      // This marks the definition so Android view model lookups accept it; without it, a viewModel
      // or getViewModel request for this type would not treat it as a ViewModel. It runs after
      // declareDefinition and still takes effect, because it changes the same definition object
      // the module already holds.
      it.setIsViewModel()
    }

    val mainViewModelFunction: Function2<Scope, DefinitionParameters, MainViewModel> = MainViewModelDefinition
    // This follows the same pattern as SplashViewModel.
    BeanDefinition<MainViewModel>(null, null, MainViewModel::class).let {
      it.definition = mainViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val publicProfileViewModelFunction: Function2<Scope, DefinitionParameters, PublicProfileViewModel> = PublicProfileViewModelDefinition
    BeanDefinition<PublicProfileViewModel>(null, null, PublicProfileViewModel::class).let {
      it.definition = publicProfileViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val passbookViewModelFunction: Function2<Scope, DefinitionParameters, PassbookViewModel> = PassbookViewModelDefinition
    BeanDefinition<PassbookViewModel>(null, null, PassbookViewModel::class).let {
      it.definition = passbookViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val mediaViewModelFunction: Function2<Scope, DefinitionParameters, MediaViewModel> = MediaViewModelDefinition
    BeanDefinition<MediaViewModel>(null, null, MediaViewModel::class).let {
      it.definition = mediaViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val stampsViewModelFunction: Function2<Scope, DefinitionParameters, StampsViewModel> = StampsViewModelDefinition
    BeanDefinition<StampsViewModel>(null, null, StampsViewModel::class).let {
      it.definition = stampsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val rewardsViewModelFunction: Function2<Scope, DefinitionParameters, RewardsViewModel> = RewardsViewModelDefinition
    BeanDefinition<RewardsViewModel>(null, null, RewardsViewModel::class).let {
      it.definition = rewardsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val concertsViewModelFunction: Function2<Scope, DefinitionParameters, ConcertsViewModel> = ConcertsViewModelDefinition
    BeanDefinition<ConcertsViewModel>(null, null, ConcertsViewModel::class).let {
      it.definition = concertsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // This and the selection view model below are separate classes from the collection view
    // models, so each has its own key and does not collide with ConcertsViewModel or
    // AlbumsViewModel.
    val concertSelectionViewModelFunction: Function2<Scope, DefinitionParameters,
        ConcertSelectionViewModel> = ConcertSelectionViewModelDefinition
    BeanDefinition<ConcertSelectionViewModel>(null, null, ConcertSelectionViewModel::class).let {
      it.definition = concertSelectionViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val albumsViewModelFunction: Function2<Scope, DefinitionParameters, AlbumsViewModel> = AlbumsViewModelDefinition
    BeanDefinition<AlbumsViewModel>(null, null, AlbumsViewModel::class).let {
      it.definition = albumsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val albumSelectionViewModelFunction: Function2<Scope, DefinitionParameters,
        AlbumSelectionViewModel> = AlbumSelectionViewModelDefinition
    BeanDefinition<AlbumSelectionViewModel>(null, null, AlbumSelectionViewModel::class).let {
      it.definition = albumSelectionViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val merchViewModelFunction: Function2<Scope, DefinitionParameters, MerchViewModel> = MerchViewModelDefinition
    BeanDefinition<MerchViewModel>(null, null, MerchViewModel::class).let {
      it.definition = merchViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val memorabiliaViewModelFunction: Function2<Scope, DefinitionParameters, MemorabiliaViewModel> = MemorabiliaViewModelDefinition
    BeanDefinition<MemorabiliaViewModel>(null, null, MemorabiliaViewModel::class).let {
      it.definition = memorabiliaViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val memorabiliaDetailsViewModelFunction: Function2<Scope, DefinitionParameters,
        MemorabiliaDetailsViewModel> = MemorabiliaDetailsViewModelDefinition
    // There are four dependencies, each resolved by its own parameter type. If two parameters
    // share a type, both receive the same resolved instance for that type.
    BeanDefinition<MemorabiliaDetailsViewModel>(null, null, MemorabiliaDetailsViewModel::class).let {
      it.definition = memorabiliaDetailsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val loginViewModelFunction: Function2<Scope, DefinitionParameters, LoginViewModel> = LoginViewModelDefinition
    BeanDefinition<LoginViewModel>(null, null, LoginViewModel::class).let {
      it.definition = loginViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val profileViewModelFunction: Function2<Scope, DefinitionParameters, ProfileViewModel> = ProfileViewModelDefinition
    BeanDefinition<ProfileViewModel>(null, null, ProfileViewModel::class).let {
      it.definition = profileViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val chatViewModelFunction: Function2<Scope, DefinitionParameters, ChatViewModel> = ChatViewModelDefinition
    BeanDefinition<ChatViewModel>(null, null, ChatViewModel::class).let {
      it.definition = chatViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val channelsListViewModelFunction: Function2<Scope, DefinitionParameters, ChannelsListViewModel> = ChannelsListViewModelDefinition
    BeanDefinition<ChannelsListViewModel>(null, null, ChannelsListViewModel::class).let {
      it.definition = channelsListViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val conversationViewModelFunction: Function2<Scope, DefinitionParameters, ConversationViewModel> = ConversationViewModelDefinition
    BeanDefinition<ConversationViewModel>(null, null, ConversationViewModel::class).let {
      it.definition = conversationViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val mediaPlayerViewModelFunction: Function2<Scope, DefinitionParameters, MediaPlayerViewModel> = MediaPlayerViewModelDefinition
    BeanDefinition<MediaPlayerViewModel>(null, null, MediaPlayerViewModel::class).let {
      it.definition = mediaPlayerViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val qrScannerViewModelFunction: Function2<Scope, DefinitionParameters, QRScannerViewModel> = QRScannerViewModelDefinition
    BeanDefinition<QRScannerViewModel>(null, null, QRScannerViewModel::class).let {
      it.definition = qrScannerViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val newChatViewModelFunction: Function2<Scope, DefinitionParameters, NewChatViewModel> = NewChatViewModelDefinition
    BeanDefinition<NewChatViewModel>(null, null, NewChatViewModel::class).let {
      it.definition = newChatViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val createGroupChatViewModelFunction: Function2<Scope, DefinitionParameters,
        CreateGroupChatViewModel> = CreateGroupChatViewModelDefinition
    BeanDefinition<CreateGroupChatViewModel>(null, null, CreateGroupChatViewModel::class).let {
      it.definition = createGroupChatViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val editGroupChatViewModelFunction: Function2<Scope, DefinitionParameters, EditGroupChatViewModel> = EditGroupChatViewModelDefinition
    BeanDefinition<EditGroupChatViewModel>(null, null, EditGroupChatViewModel::class).let {
      it.definition = editGroupChatViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // PremiumViewModel resolves four dependencies at creation, so any of them missing makes the
    // premium screen fail when it opens, not at startup.
    val premiumViewModelFunction: Function2<Scope, DefinitionParameters, PremiumViewModel> = PremiumViewModelDefinition
    BeanDefinition<PremiumViewModel>(null, null, PremiumViewModel::class).let {
      it.definition = premiumViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val liveEventChatViewModelFunction: Function2<Scope, DefinitionParameters, LiveEventChatViewModel> = LiveEventChatViewModelDefinition
    BeanDefinition<LiveEventChatViewModel>(null, null, LiveEventChatViewModel::class).let {
      it.definition = liveEventChatViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val searchViewModelFunction: Function2<Scope, DefinitionParameters, SearchViewModel> = SearchViewModelDefinition
    BeanDefinition<SearchViewModel>(null, null, SearchViewModel::class).let {
      it.definition = searchViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val contentDetailsViewModelFunction: Function2<Scope, DefinitionParameters,
        ContentDetailsViewModel> = ContentDetailsViewModelDefinition
    BeanDefinition<ContentDetailsViewModel>(null, null, ContentDetailsViewModel::class).let {
      it.definition = contentDetailsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val imageZoomViewModelFunction: Function2<Scope, DefinitionParameters, ImageZoomViewModel> = ImageZoomViewModelDefinition
    BeanDefinition<ImageZoomViewModel>(null, null, ImageZoomViewModel::class).let {
      it.definition = imageZoomViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    val eventsViewModelFunction: Function2<Scope, DefinitionParameters, EventsViewModel> = EventsViewModelDefinition
    BeanDefinition<EventsViewModel>(null, null, EventsViewModel::class).let {
      it.definition = eventsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // This is the last definition; nothing here depends on registration order, since lookups
    // happen later, by type, after the whole module is loaded.
    val eventDetailsViewModelFunction: Function2<Scope, DefinitionParameters, EventDetailsViewModel> = EventDetailsViewModelDefinition
    BeanDefinition<EventDetailsViewModel>(null, null, EventDetailsViewModel::class).let {
      it.definition = eventDetailsViewModelFunction
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }
  }
}
