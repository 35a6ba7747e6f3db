package app.targeting;

import java.util.Random;

/**
 * KnnGun's random source, handed to the tree search.
 */
public class Randomizer extends Random {
}
