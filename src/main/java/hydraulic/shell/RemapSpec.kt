package hydraulic.shell

class RemapSpec(text: String) {
    init {
        TODO("issue 3")
    }
}
