package app.creature

import kotlin.random.Random
import services.GameServices

/**
 * Creates the random source used by [PeckBehavior], seeded from [GameServices.get].
 */
val RandomSourceProvider: () -> Random = {
    Random(GameServices.get())
}
