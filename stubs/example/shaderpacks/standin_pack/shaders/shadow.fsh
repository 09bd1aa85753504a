#version 330 core
// Stand-in shader pack (stubs/): written for the stand-in Oculus, not taken from any pack.

void main() {
}
