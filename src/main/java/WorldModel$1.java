/*synthetic*/ class WorldModel$1 {
}
