import { Cube, Shape, Square } from "./shapes";

export function total(shapes: Shape[]): number {
    return shapes.reduce((sum, shape) => sum + shape.area(), 0);
}

export function main(): number {
    const shapes = new Array<Shape>(new Square(2), new Cube(3));
    return total(shapes) + new Square(1).area();
}
