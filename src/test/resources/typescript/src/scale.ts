/** Doubles a length. */
export function twice(n: number): number {
    return 2 * n;
}
export const bytes = new Uint8Array(twice(4));
