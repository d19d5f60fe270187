/*
 * Registers the app's screen view models with Koin so that Android screens can get them through
 * Koin's view-model lookup. A single invoke call walks through one fixed block per view model
 * class. Each block creates a bean definition keyed only by the class and attaches the matching
 * prebuilt builder object. It then marks the definition as a factory, adds it to the module and
 * flags it as a view model. Nothing is shared between blocks except the module being filled.
 * Running invoke twice on the same module would declare each class a second time.
 */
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
import org.koin.core.module.Module

/** Registers every screen's view model in the module as a Koin factory definition. */
internal object ViewModelModuleDefinitions : Function1<Module, Unit> {
  /**
   * Because the object implements Function1<Module, Unit>, it can be called with a Module directly
   * or passed anywhere a (Module) -> Unit is expected. All work happens as a side effect on the
   * given module, and there is no return value.
   */
  override fun invoke(module: Module): Unit {
    // Each builder is the screen's own *ViewModelDefinition, which fills every constructor
    // parameter by type.
    // Both the qualifier and the scope name are null, so the class itself is the only key. A
    // second definition for SplashViewModel in any loaded module would clash with this one instead
    // of sitting beside it.
    BeanDefinition<SplashViewModel>(null, null, SplashViewModel::class).let {
      // The builder is referenced as a ready-made value rather than a lambda literal. Every
      // resolution of this class therefore runs the same builder object, and the builder has to be
      // in place before Koin is asked for the class.
      it.definition = SplashViewModelDefinition
      // With Kind.Factory, Koin keeps no instance of its own and calls the builder on each lookup.
      // For example, two Koin lookups of SplashViewModel make two builder calls. The AndroidX
      // ViewModelStore of the owning screen may still return a stored instance without asking Koin
      // again.
      it.kind = Kind.Factory
      // In Koin's Options, the first false means the definition is not built eagerly when Koin
      // starts. The second false forbids overriding, so a duplicate declaration for the same class
      // makes declareDefinition fail.
      module.declareDefinition(it, Options(false, false))
      // This flag is what lets Koin's Android view-model helpers resolve SplashViewModel. Without
      // it, the class would still be declared but would only be reachable as a plain factory.
      it.setIsViewModel()
    }

    // This follows the same pattern as SplashViewModel.
    BeanDefinition<MainViewModel>(null, null, MainViewModel::class).let {
      it.definition = MainViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // PublicProfileViewModel and the ProfileViewModel declared further down are separate classes.
    // They therefore have separate keys and separate builders, and resolving one never yields the
    // other.
    BeanDefinition<PublicProfileViewModel>(null, null, PublicProfileViewModel::class).let {
      it.definition = PublicProfileViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<PassbookViewModel>(null, null, PassbookViewModel::class).let {
      it.definition = PassbookViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<MediaViewModel>(null, null, MediaViewModel::class).let {
      it.definition = MediaViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<StampsViewModel>(null, null, StampsViewModel::class).let {
      it.definition = StampsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<RewardsViewModel>(null, null, RewardsViewModel::class).let {
      it.definition = RewardsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // ConcertsViewModel here and ConcertSelectionViewModel below are distinct keys. A screen
    // asking for one cannot receive an instance of the other, even if both end up wrapping the
    // same kind of data.
    BeanDefinition<ConcertsViewModel>(null, null, ConcertsViewModel::class).let {
      it.definition = ConcertsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ConcertSelectionViewModel>(null, null, ConcertSelectionViewModel::class).let {
      it.definition = ConcertSelectionViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<AlbumsViewModel>(null, null, AlbumsViewModel::class).let {
      it.definition = AlbumsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // Like the concert pair, the album list and album selection view models are separate factory
    // definitions. Neither depends on the order in which the two are declared here.
    BeanDefinition<AlbumSelectionViewModel>(null, null, AlbumSelectionViewModel::class).let {
      it.definition = AlbumSelectionViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<MerchViewModel>(null, null, MerchViewModel::class).let {
      it.definition = MerchViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<MemorabiliaViewModel>(null, null, MemorabiliaViewModel::class).let {
      it.definition = MemorabiliaViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // The details view model has its own key and factory next to MemorabiliaViewModel. Anything
    // the two screens share has to come through what their builders resolve, not through a shared
    // Koin instance.
    BeanDefinition<MemorabiliaDetailsViewModel>(null, null, MemorabiliaDetailsViewModel::class).let {
      it.definition = MemorabiliaDetailsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<LoginViewModel>(null, null, LoginViewModel::class).let {
      it.definition = LoginViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ProfileViewModel>(null, null, ProfileViewModel::class).let {
      it.definition = ProfileViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // Each of the chat-related view models that follow has its own factory definition: chat,
    // channels list, conversation, new chat, create group chat and edit group chat. None of them
    // is a singleton, so no chat state is shared through this registration.
    BeanDefinition<ChatViewModel>(null, null, ChatViewModel::class).let {
      it.definition = ChatViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ChannelsListViewModel>(null, null, ChannelsListViewModel::class).let {
      it.definition = ChannelsListViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ConversationViewModel>(null, null, ConversationViewModel::class).let {
      it.definition = ConversationViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<MediaPlayerViewModel>(null, null, MediaPlayerViewModel::class).let {
      it.definition = MediaPlayerViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // Registering QRScannerViewModel as a factory follows the same rule as the other blocks. Each
    // Koin lookup runs QRScannerViewModelDefinition again.
    BeanDefinition<QRScannerViewModel>(null, null, QRScannerViewModel::class).let {
      it.definition = QRScannerViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<NewChatViewModel>(null, null, NewChatViewModel::class).let {
      it.definition = NewChatViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<CreateGroupChatViewModel>(null, null, CreateGroupChatViewModel::class).let {
      it.definition = CreateGroupChatViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<EditGroupChatViewModel>(null, null, EditGroupChatViewModel::class).let {
      it.definition = EditGroupChatViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<PremiumViewModel>(null, null, PremiumViewModel::class).let {
      it.definition = PremiumViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // LiveEventChatViewModel lives under the live screen package rather than the chat package, but
    // it is declared the same way. It gets no scope and no qualifier.
    BeanDefinition<LiveEventChatViewModel>(null, null, LiveEventChatViewModel::class).let {
      it.definition = LiveEventChatViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<SearchViewModel>(null, null, SearchViewModel::class).let {
      it.definition = SearchViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ContentDetailsViewModel>(null, null, ContentDetailsViewModel::class).let {
      it.definition = ContentDetailsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<ImageZoomViewModel>(null, null, ImageZoomViewModel::class).let {
      it.definition = ImageZoomViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    BeanDefinition<EventsViewModel>(null, null, EventsViewModel::class).let {
      it.definition = EventsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }

    // To add a screen, import its class, provide its builder object and add one more block of the
    // same shape. Reusing a class that is already listed would hit the no-override option and fail
    // during module loading.
    BeanDefinition<EventDetailsViewModel>(null, null, EventDetailsViewModel::class).let {
      it.definition = EventDetailsViewModelDefinition
      it.kind = Kind.Factory
      module.declareDefinition(it, Options(false, false))
      it.setIsViewModel()
    }
  }
}
